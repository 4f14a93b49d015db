// Stand-in for com.github.clans.fab.FloatingActionMenu: a vertical layout whose menu button shows and hides the child buttons.
package com.github.clans.fab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Shows or hides the children at once from an added menu button and reports each change to the
 * listener, unlike the library, which animates them.
 */
public class FloatingActionMenu extends LinearLayout {
    private final ImageButton menuButton;
    private boolean opened;
    private boolean closedOnTouchOutside;
    private OnMenuToggleListener toggleListener;

    public interface OnMenuToggleListener {
        void onMenuToggle(boolean opened);
    }

    public FloatingActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        menuButton = new ImageButton(context);
        menuButton.setImageResource(android.R.drawable.ic_input_add);
        menuButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) { toggle(); }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(menuButton);
        showItems(false);
    }

    private void showItems(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != menuButton) getChildAt(i).setVisibility(show ? VISIBLE : GONE);
        }
    }

    private void toggle() {
        if (opened) close(true);
        else {
            opened = true;
            showItems(true);
            if (toggleListener != null) toggleListener.onMenuToggle(true);
        }
    }

    /**
     * animate is ignored here, while the library animates the close when it is true.
     */
    public void close(boolean animate) {
        if (!opened) return;
        opened = false;
        showItems(false);
        if (toggleListener != null) toggleListener.onMenuToggle(false);
    }

    public void setOnMenuToggleListener(OnMenuToggleListener listener) { toggleListener = listener; }

    public void setClosedOnTouchOutside(boolean close) { closedOnTouchOutside = close; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (opened && closedOnTouchOutside && event.getActionMasked() == MotionEvent.ACTION_UP) {
            close(true);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
