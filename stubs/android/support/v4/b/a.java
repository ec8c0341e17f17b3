// Stand-in for the support library's runtime permission request (android.support.v4.b.a), kept
// under the short name that the code imports; it hands on to the framework's
// Activity.requestPermissions, whose answer reaches the activity's onRequestPermissionsResult.
package android.support.v4.b;

import android.app.Activity;

public class a {

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
