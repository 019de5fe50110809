/*
 * Stand-in for an obfuscated support-library helper that no served jar holds: it shows and hides
 * the progress that a refresh menu item carries as its action view.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Hides the item's progress */
    public static void a(MenuItem item) {
        item.collapseActionView();
    }

    /** Shows the item's progress */
    public static void b(MenuItem item) {
        item.expandActionView();
    }
}
