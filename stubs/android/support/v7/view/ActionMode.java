// Stand-in for appcompat-v7 ActionMode: hands on to the framework android.view.ActionMode.
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Concrete here and wraps a framework ActionMode; appcompat's ActionMode is abstract.
 */
public class ActionMode {
    private final android.view.ActionMode mode;

    public ActionMode(android.view.ActionMode mode) {
        this.mode = mode;
    }

    public void setTitle(CharSequence title) { mode.setTitle(title); }
    public void finish() { mode.finish(); }
    public MenuInflater getMenuInflater() { return mode.getMenuInflater(); }

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);
        boolean onPrepareActionMode(ActionMode mode, Menu menu);
        boolean onActionItemClicked(ActionMode mode, MenuItem item);
        void onDestroyActionMode(ActionMode mode);
    }
}
