// Stand-in for AppCompatActivity under the shrunk name some screens were built against.
package android.support.v7.app;

import android.support.v4.app.FragmentManager;

public class c extends AppCompatActivity {
    public final FragmentManager e() {
        return getSupportFragmentManager();
    }
}
