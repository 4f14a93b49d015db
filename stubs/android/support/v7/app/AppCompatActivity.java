// Stand-in for appcompat-v7 AppCompatActivity: a support-v4 FragmentActivity using the framework action bar and action mode.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class AppCompatActivity extends FragmentActivity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        // Builds a new ActionBar wrapper on every call, whereas appcompat keeps and returns the
        // same ActionBar.
        return getActionBar() != null ? new ActionBar(getActionBar()) : null;
    }

    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final ActionMode[] mode = new ActionMode[1];
        android.view.ActionMode framework = startActionMode(new android.view.ActionMode.Callback() {
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) { return callback.onCreateActionMode(mode[0] = new ActionMode(m), menu); }
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) { return callback.onPrepareActionMode(mode[0], menu); }
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) { return callback.onActionItemClicked(mode[0], item); }
            public void onDestroyActionMode(android.view.ActionMode m) { callback.onDestroyActionMode(mode[0]); }
        });
        return framework != null ? mode[0] : null;
    }
}
