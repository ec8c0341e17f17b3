// Stand-in for the support library's alert dialog (android.support.v7.app.b, builder b.a), kept
// under the short names that the code imports; it hands on to the framework's AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class b {

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** Sets the dialog's view. */
        public void b(View view) {
            builder.setView(view);
        }

        /** Sets the positive button. */
        public void a(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
        }

        /** Sets the negative button. */
        public void b(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
        }

        /** Creates the dialog without showing it. */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
