// Stand-in for the User Messaging Platform FormError: a() is the error message.
package com.google.android.ump;

public class FormError {
    private final String message;

    FormError(String message) {
        this.message = message;
    }

    public String a() {
        return message;
    }
}
