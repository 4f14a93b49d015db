// Stand-in for recyclerview-v7 LinearLayoutManager: the orientation of the plain RecyclerView list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    int orientation = VERTICAL;

    public LinearLayoutManager(Context context) {}

    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (recyclerView != null) recyclerView.requestLayout();
    }

    /**
     * Takes the child at that index, whereas the library matches by adapter position.
     */
    public View findViewByPosition(int position) {
        return recyclerView != null ? recyclerView.getChildAt(position) : null;
    }
}
