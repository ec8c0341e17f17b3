// Stand-in for the support library's AppCompatActivity (android.support.v7.app.c), kept under the
// short name that the code imports: a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
