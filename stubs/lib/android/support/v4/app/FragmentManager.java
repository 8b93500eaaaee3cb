// Stand-in for the support library's FragmentManager: looks fragments up in the framework's manager.
package android.support.v4.app;

import android.app.Fragment;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Gives a framework Fragment, where the real manager gives a support-library Fragment.
     */
    public Fragment findFragmentById(int id) {
        return manager.findFragmentById(id);
    }
}
