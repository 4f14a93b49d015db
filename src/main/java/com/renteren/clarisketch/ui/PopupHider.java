/*
 * Full-area view that closes popups: on attach, on a touch that hides something, or through hide,
 * it makes every PopupView under the nearest RelativeLayoutHints ancestor INVISIBLE and sets
 * itself GONE. findHider lets popups locate it inside a view tree.
 */
package com.renteren.clarisketch.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renteren.language.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * If clicked, hides all visible PopupViews.
 */
public class PopupHider extends View {

    public PopupHider(Context context) {
        super(context);
    }

    public PopupHider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PopupHider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PopupHider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public static PopupHider findHider(ViewGroup parent) {
        return searchHider(parent);
    }

    /**
     * Depth-first search that returns the first PopupHider child whatever its visibility, but
     * descends only into visible ViewGroups.
     */
    private static PopupHider searchHider(ViewGroup parent) {

        PopupHider result = null;

        for (int i = 0; result == null && i < parent.getChildCount(); i++) {

            View v = parent.getChildAt(i);
            if (v instanceof PopupHider) {
                result = (PopupHider)v;
                break;
            }
            if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
                result = searchHider((ViewGroup)v);
            }
        }
        return result;
    }

    /**
     * Recurses into every ViewGroup, visible or not, and a matching ViewGroup is both added and
     * searched.
     */
    private void collectViews(ViewGroup parent, Class<?> type, List<View> result) {
        for (int i = 0 ; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (type.isInstance(v)) {
                result.add(v);
            }
            if (v instanceof ViewGroup) {
                collectViews((ViewGroup)v, type, result);
            }
        }
    }

    /**
     * Returns true if at least one popup was visible before hiding. The hider goes GONE even when
     * no ancestor is found.
     */
    private boolean hidePopups() {
        boolean result = false;
        RelativeLayoutHints parent = AppUtils.findParentOfType(this, RelativeLayoutHints.class);
        if (parent != null) {
            List<View> popups = new ArrayList<View>();
            collectViews(parent, PopupView.class, popups);
            for (View v : popups) {
                result |= (v.getVisibility() == View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
            }
        }
        setVisibility(View.GONE);
        return result;
    }

    public boolean hide() {
        return hidePopups();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        hidePopups();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down event is consumed only when it actually closed a popup; otherwise default View
        // handling applies.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (hidePopups()) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
