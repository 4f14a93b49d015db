/*
 * Toolbar button that listens on the default greenrobot EventBus while attached and switches its
 * icon between pause and play based on playback events, handling them on the main thread.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.DiffPair;
import com.renteren.clarisketch.model.PlaybackStarted;
import com.renteren.clarisketch.media.PlayerState;

/**
 * Playback button that switches between play and pause icons.
 */
public class PlayPauseButton extends ToolbarButton {

    public PlayPauseButton(Context context) {
        super(context);
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayPauseButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to attachment so a detached button stops receiving events;
        // unregistering comes before the superclass detach.
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(PlaybackStarted event) {
        setImageResource(R.drawable.pause_grey);
    }

    /**
     * Any state after the change other than Playing shows the play icon.
     */
    public void onEventMainThread(DiffPair diff) {
        if (diff.getAfter() == PlayerState.Playing) {
            // pause icon
            setImageResource(R.drawable.pause_grey);
        } else {
            // play icon
            setImageResource(R.drawable.play_grey);
        }
    }
}
