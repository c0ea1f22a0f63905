// Stand-in for the User Messaging Platform ConsentForm: showing it dismisses it at once.
package com.google.android.ump;

import android.app.Activity;

public class ConsentForm {
    ConsentForm() {
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
