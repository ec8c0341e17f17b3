// Stand-in for the support library's permission check (android.support.v4.c.a_2), kept under the
// short name that the code imports; it hands on to the framework's Context.checkPermission.
package android.support.v4.c;

import android.content.Context;
import android.os.Process;

public class a_2 {

    /** Answers PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
