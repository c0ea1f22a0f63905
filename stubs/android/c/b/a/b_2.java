// Stand-in for the remote logger: messages and events are written to android.util.Log.
package c.b.a;

import android.content.Context;
import android.util.Log;

public class b_2 {
    private static final String TAG = "RemoteLog";

    private b_2() {
    }

    // Makes a logger; the context, token and flag are not needed when writing to Log.
    public static b_2 c(Context context, String token, boolean flag) {
        return new b_2();
    }

    // Logs a message.
    public void b(String message) {
        Log.i(TAG, message);
    }

    // Logs an event.
    public void f(String event) {
        Log.i(TAG, "event: " + event);
    }
}
