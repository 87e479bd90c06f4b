/*
 * Stand-in for androidx.appcompat's AppCompatActivity (served only as an AAR, which Maven puts on
 * no class path): the plain framework Activity, which has every member this app calls.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
