/*
 * Layout that inflates a yes/no question with a close button and posts a RateAppTarget on the
 * default greenrobot EventBus when one is tapped. XML attributes set the texts, an optional
 * tracking name and, for each answer, a numeric code or a RateChoice, with the code taking
 * priority. The close button always posts RateChoice.Close.
 */
package com.renteren.clarisketch.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.RateAppTarget;
import com.renteren.clarisketch.rating.RateAppDialog;

/**
 * Question dialog that sends a rating task to app.
 * If you don't specify code values in XML, it sends values in RateChoice enum.
 */
public class QuestionDialog extends RelativeLayout {

    /**
     * -1 means no code; an answer then falls back to its RateChoice, and with neither set it posts
     * nothing.
     */
    private int yesCode = -1;
    private int noCode = -1;
    private RateAppDialog.RateChoice yesAction;
    private RateAppDialog.RateChoice noAction;
    private String gaName;

    public QuestionDialog(Context context) {
        super(context);
        initialize(context, null);
    }

    public QuestionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public QuestionDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public QuestionDialog(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs);
    }

    /**
     * The layout is inflated into this view before any lookup, and the click listeners are wired
     * whether or not attributes were given. Without attributes, yes and no post nothing.
     */
    private void initialize(Context context, AttributeSet attrs) {

        View content = inflate(context, R.layout.question_dialog, this);

        gaName = null;

        if (attrs != null) {

            // Indexes 0 to 8 are name, question, yes text, no text, yes code, no code, yes choice,
            // no choice and the five-stars flag.
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.QuestionDialog);

            yesCode = ta.getInt(4, -1);
            noCode = ta.getInt(5, -1);

            // The choice attributes are RateChoice ordinals, so a value beyond the enum's size
            // throws.
            int ycindex = ta.getInt(6, -1);
            if (ycindex >= 0) {
                yesAction = RateAppDialog.RateChoice.values()[ycindex];
            }
            int ncindex = ta.getInt(7, -1);
            if (ncindex >= 0) {
                noAction = RateAppDialog.RateChoice.values()[ncindex];
            }

            gaName = ta.getString(0);

            // Texts replace the layout's defaults only when given.
            String questionText = ta.getString(1);
            if (questionText != null) {
                TextView questionTextView = (TextView)content.findViewById(R.id.questionText);
                questionTextView.setText(questionText);
            }

            String yesText = ta.getString(2);
            if (yesText != null) {
                Button buttonYes = (Button)content.findViewById(R.id.butYes);
                buttonYes.setText(yesText);
            }

            String noText = ta.getString(3);
            if (noText != null) {
                Button buttonNo = (Button)content.findViewById(R.id.butNo);
                buttonNo.setText(noText);
            }

            // The five-stars view is only ever made visible here, never hidden.
            if (ta.getBoolean(8, false)) {
                View fiveStars = content.findViewById(R.id.fiveStars);
                fiveStars.setVisibility(VISIBLE);
            }

            ta.recycle();
        }

        Button buttonYes = (Button)content.findViewById(R.id.butYes);
        buttonYes.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the values reflect what initialize set.
                if (yesCode >= 0) {
                    de.greenrobot.event.EventBus.getDefault().post(new RateAppTarget(yesCode, gaName));
                } else if (yesAction != null) {
                    de.greenrobot.event.EventBus.getDefault().post(new RateAppTarget(yesAction, gaName));
                }
            }
        });

        Button buttonNo = (Button)content.findViewById(R.id.butNo);
        buttonNo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (noCode >= 0) {
                    de.greenrobot.event.EventBus.getDefault().post(new RateAppTarget(noCode, gaName));
                } else if (noAction != null) {
                    de.greenrobot.event.EventBus.getDefault().post(new RateAppTarget(noAction, gaName));
                }
            }
        });

        ImageButton butClose = (ImageButton)content.findViewById(R.id.butClose);
        butClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close posts an event whatever codes or choices were configured.
                de.greenrobot.event.EventBus.getDefault().post(new RateAppTarget(RateAppDialog.RateChoice.Close, gaName));
            }
        });
    }

    public String getGaName() {
        return gaName;
    }
}
