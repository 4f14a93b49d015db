// Stand-in for recyclerview-v7 RecyclerView: a plain scrolling list that creates and binds a view for every item (no recycling).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private LayoutManager layoutManager;
    private final ArrayList<ViewHolder> holders = new ArrayList<>();
    private final ArrayList<OnItemTouchListener> touchListeners = new ArrayList<>();
    private OnItemTouchListener activeListener;
    private float lastX, lastY;

    public RecyclerView(Context context) { super(context); }
    public RecyclerView(Context context, AttributeSet attrs) { super(context, attrs); }
    public RecyclerView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /**
     * This stub ignores the flag; the library stores it to skip some layout work.
     */
    public void setHasFixedSize(boolean hasFixedSize) {}

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() { return layoutManager; }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        this.adapter = adapter;
        // A null adapter throws here, whereas the library accepts null to clear the list.
        adapter.recyclerView = this;
        rebuild();
    }

    public Adapter getAdapter() { return adapter; }

    public void addOnItemTouchListener(OnItemTouchListener listener) { touchListeners.add(listener); }

    public View findChildViewUnder(float x, float y) {
        x += getScrollX();
        y += getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            float tx = child.getTranslationX(), ty = child.getTranslationY();
            if (x >= child.getLeft() + tx && x <= child.getRight() + tx && y >= child.getTop() + ty && y <= child.getBottom() + ty) return child;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    void rebuild() {
        for (ViewHolder holder : holders) adapter.onViewRecycled(holder);
        holders.clear();
        removeAllViews();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Every item gets its own holder, always with view type 0; the library calls
            // getItemViewType and reuses holders as items scroll out of view.
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            adapter.onBindViewHolder(holder, i);
            holders.add(holder);
            addView(holder.itemView);
        }
    }

    @SuppressWarnings("unchecked")
    void itemRemoved(int position) {
        // Removals and moves change the views at once, without the item animations the library
        // runs by default.
        adapter.onViewRecycled(holders.remove(position));
        removeViewAt(position);
    }

    void itemMoved(int from, int to) {
        ViewHolder holder = holders.remove(from);
        holders.add(to, holder);
        removeViewAt(from);
        addView(holder.itemView, to);
    }

    private boolean isVertical() {
        return !(layoutManager instanceof LinearLayoutManager) || ((LinearLayoutManager) layoutManager).orientation == LinearLayoutManager.VERTICAL;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return isVertical() ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int hPad = getPaddingLeft() + getPaddingRight(), vPad = getPaddingTop() + getPaddingBottom();
        int length = 0, thickness = 0;
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            if (isVertical()) {
                child.measure(getChildMeasureSpec(widthSpec, hPad, lp.width), free);
                length += child.getMeasuredHeight();
                thickness = Math.max(thickness, child.getMeasuredWidth());
            } else {
                child.measure(free, getChildMeasureSpec(heightSpec, vPad, lp.height));
                length += child.getMeasuredWidth();
                thickness = Math.max(thickness, child.getMeasuredHeight());
            }
        }
        setMeasuredDimension(resolveSize((isVertical() ? thickness : length) + hPad, widthSpec),
                resolveSize((isVertical() ? length : thickness) + vPad, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft(), y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            if (isVertical()) y += child.getMeasuredHeight(); else x += child.getMeasuredWidth();
        }
    }

    @Override
    public void scrollBy(int dx, int dy) {
        View last = getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
        int maxX = last == null ? 0 : Math.max(0, last.getRight() + getPaddingRight() - getWidth());
        int maxY = last == null ? 0 : Math.max(0, last.getBottom() + getPaddingBottom() - getHeight());
        scrollTo(Math.max(0, Math.min(maxX, getScrollX() + dx)), Math.max(0, Math.min(maxY, getScrollY() + dy)));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            activeListener = null;
            lastX = e.getX();
            lastY = e.getY();
        }
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                activeListener = listener;
                return true;
            }
        }
        float moved = isVertical() ? e.getY() - lastY : e.getX() - lastX;
        return e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(moved) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (activeListener != null) {
            activeListener.onTouchEvent(this, e);
            if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) activeListener = null;
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) scrollBy(Math.round(lastX - e.getX()), Math.round(lastY - e.getY()));
        lastX = e.getX();
        lastY = e.getY();
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (OnItemTouchListener listener : touchListeners) listener.onRequestDisallowInterceptTouchEvent(disallow);
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract int getItemCount();
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);
        public abstract void onBindViewHolder(VH holder, int position);
        public void onViewRecycled(VH holder) {}

        public final void notifyDataSetChanged() { if (recyclerView != null) recyclerView.rebuild(); }
        public final void notifyItemRemoved(int position) { if (recyclerView != null) recyclerView.itemRemoved(position); }
        public final void notifyItemMoved(int from, int to) { if (recyclerView != null) recyclerView.itemMoved(from, to); }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) { this.itemView = itemView; }
    }

    public abstract static class LayoutManager {
        /**
         * Holds only a back reference; this stub measures and lays out the items in a line itself,
         * whereas in the library the LayoutManager does this.
         */
        RecyclerView recyclerView;
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);
        void onTouchEvent(RecyclerView rv, MotionEvent e);
        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }
}
