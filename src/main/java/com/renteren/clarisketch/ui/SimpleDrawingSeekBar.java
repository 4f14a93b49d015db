/*
 * A SeekBar that mirrors a drawing's playback position and lets the user scrub it. While attached
 * to a window it listens on the event bus: a CountHolder sets the maximum and a ValueHolder sets
 * the progress. User drags are sent as a SeekDrawingCommand to the hosting context when it is a
 * CommandListener, and the start and end of a drag post EnabledFlag true and false.
 */
package com.renteren.clarisketch.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.SeekDrawingCommand;
import com.renteren.clarisketch.model.CountHolder;
import com.renteren.clarisketch.model.EnabledFlag;
import com.renteren.clarisketch.model.ValueHolder;

public class SimpleDrawingSeekBar extends SeekBar {
    public SimpleDrawingSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListener();
    }

    public SimpleDrawingSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupListener();
    }

    private void setupListener() {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags send a command; progress applied from a ValueHolder arrives with
                // fromUser false, so it is not echoed back as a seek.
                if (fromUser && getContext() instanceof CommandListener) {
                    ((CommandListener) getContext()).onCommand(new SeekDrawingCommand(getProgress()));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                de.greenrobot.event.EventBus.getDefault().post(new EnabledFlag(true));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                de.greenrobot.event.EventBus.getDefault().post(new EnabledFlag(false));
            }
        });
    }

    /**
     * Without this, the event bus would not be used.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sticky registration hands over the latest sticky CountHolder and ValueHolder at once, so
        // a newly attached bar shows the current state.
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
    }

    /**
     * Without this, the event bus would not be unsubscribed.
     */
    @Override
    protected void onDetachedFromWindow() {
        de.greenrobot.event.EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Receive the maximum progress value.
     */
    public void onEventMainThread(CountHolder event) {
        // SeekBar clamps progress to the current max, so a ValueHolder handled before this may
        // have been cut short.
        setMax(event.getCount());
    }

    /**
     * Receive the current progress event from a drawing.
     */
    public void onEventMainThread(ValueHolder event) {
        setProgress(event.getValue());
    }
}
