/*
 * Shows a rating prompt that starts on one of two question dialogs, picked at random, and then
 * reacts to RateAppTarget events from the event bus. Each event either switches which child of the
 * flipper is visible and tracks that screen, or, when it carries a final choice, posts the
 * follow-up event, posts ConnectedFlag(false) and records the choice through trackChoice. The view
 * receives events only while it is attached, because that is when it is registered on the default
 * bus.
 */
package com.renteren.clarisketch.rating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import de.greenrobot.event.EventBus;

import com.google.android.gms.analytics.HitBuilders;
import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.ConnectedFlag;
import com.renteren.clarisketch.model.RateAppTarget;
import com.renteren.clarisketch.model.SupportMessageEvent;
import com.renteren.clarisketch.model.RateAppEvent;
import com.renteren.clarisketch.ui.QuestionDialog;
import com.renteren.language.UsageStats;

import java.util.Random;

public class RateAppDialog extends FrameLayout {

    /**
     * Container whose children are indexed by RateAppTarget.getChoiceIndex() when switching
     * questions.
     */
    private FrameLayout flipper;

    public enum RateChoice { None, Close, FinishDontDisturb, GoRateIt, GoWriteFeedback };

    public RateAppDialog(Context context) {
        super(context);
        initViews(context);
    }

    public RateAppDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        View v = inflate(context, R.layout.rate_app_dialog, this);
        flipper = (FrameLayout)v.findViewById(R.id.flipper);
        // A fair coin picks which of the two dialogs is made visible first, so each variant is
        // shown and tracked about half the time.
        boolean showFirst = new Random().nextBoolean();
        if (showFirst) {
            findViewById(R.id.dialogA).setVisibility(View.VISIBLE);
            ClarisketchApplication.trackScreen(((QuestionDialog)findViewById(R.id.dialogA)).getGaName());
        } else {
            findViewById(R.id.dialogB).setVisibility(View.VISIBLE);
            ClarisketchApplication.trackScreen(((QuestionDialog)findViewById(R.id.dialogB)).getGaName());
        }
    }

    private void trackChoice(String title, RateChoice choice) {
        // Any choice marks the rating dialog as shown in UsageStats, whatever its label.
        UsageStats.setRateDialogShown(true);
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory("dialog").setAction(title);

        // None has no case, so its event is sent with only the category and action set.
        switch (choice) {
        case Close:
            event.setLabel("close");
            break;
        case GoRateIt:
            event.setLabel("go_rate");
            break;
        case GoWriteFeedback:
            event.setLabel("go_feedback");
            break;
        case FinishDontDisturb:
            event.setLabel("no");
            break;
        }

        ClarisketchApplication.getDefaultTracker().send(event.build());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here and unregistration on detach keep the bus from delivering events to a
        // view that is no longer attached, so the two calls must stay paired.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(RateAppTarget target) {
        // A non-negative index means moving to another question; a negative one means the target
        // may carry a final choice instead.
        if (target.getChoiceIndex() >= 0) {
            for (int i = 0; i < flipper.getChildCount(); ++i) {
                View v = flipper.getChildAt(i);
                // Only the child at the index stays visible and all others become GONE, so an
                // index past the last child hides every child.
                v.setVisibility(i == target.getChoiceIndex() ? View.VISIBLE : View.GONE);
                if (i == target.getChoiceIndex() && (v instanceof QuestionDialog)) {
                    QuestionDialog qd = (QuestionDialog)v;
                    ClarisketchApplication.trackScreen(qd.getGaName());
                    ClarisketchApplication.getDefaultTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("dialog")
                        .setAction(target.getLabel())
                        .setLabel(String.format("show_%s", qd.getGaName()))
                        .build()
                    );
                }
            }
        } else if (target.getChoice() != null) {
            // Only GoRateIt and GoWriteFeedback post a follow-up event; Close, FinishDontDisturb
            // and None go straight to the shared steps below.
            switch (target.getChoice()) {
            case GoRateIt:
                EventBus.getDefault().post(new RateAppEvent());
                break;
            case GoWriteFeedback:
                EventBus.getDefault().post(new SupportMessageEvent());
                break;
            }
            // Posted for every final choice, including Close and None.
            EventBus.getDefault().post(new ConnectedFlag(false));
            trackChoice(target.getLabel(), target.getChoice());
        }
    }
}
