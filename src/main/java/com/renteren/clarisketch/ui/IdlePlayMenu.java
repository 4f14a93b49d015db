/*
 * A FrameLayout overlay for the sketch player that switches between New, Idle and Playing view
 * states, fades a container of controls in and out, and hides it after a delay while playing. It
 * subscribes to the greenrobot EventBus while attached, for player state pairs, document index,
 * path, segment lists and rotation visibility. Button clicks become Commands sent to the hosting
 * Context when that Context is a CommandListener. Enter and leave animations are built on the
 * first measure. Once they exist and an IndexHolder has arrived, in either order, read-only rules
 * are applied to the edit controls. A rename dialog posts the new title and a sticky PathHolder.
 */
package com.renteren.clarisketch.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.media.PlayerState;
import com.renteren.clarisketch.command.Command;
import com.renteren.clarisketch.command.CommandListener;
import com.renteren.clarisketch.command.CommandType;
import com.renteren.clarisketch.model.DiffPair;
import com.renteren.clarisketch.model.EnabledFlag;
import com.renteren.clarisketch.model.IndexHolder;
import com.renteren.clarisketch.model.PathHolder;
import com.renteren.clarisketch.model.PageSegmentList;
import com.renteren.clarisketch.model.StubAppearingEvent;
import com.renteren.clarisketch.model.TitleHolder;
import com.renteren.clarisketch.model.VisibleFlag;
import com.renteren.language.AppUtils;
import com.renteren.storage.ModelUtils;

import java.util.ArrayList;
import java.util.List;

public class IdlePlayMenu extends FrameLayout {


    /**
     * Delay before hideRunnable runs, used both by scheduleAutoHide and by a disabled EnabledFlag:
     * 5000 ms, so the container fades out 5 s after the last re-arm.
     */
    private final int idleTimeoutMillis = 5000;

    /**
     * Shared by the auto-hide scheduling, the EnabledFlag handler and onDetachedFromWindow; the
     * no-argument constructor binds it to the looper of the thread that constructs the view.
     */
    private Handler handler = new Handler();
    /**
     * A single instance, so removeCallbacks can drop any earlier post before a new one and at most
     * one hide is ever pending.
     */
    private Runnable hideRunnable = new Runnable() {

            @Override
            public void run() {
                autoHide();
            }
        };

	private boolean playing;

    /**
     * Incremented only to number the debug log lines.
     */
    private int eventCount = 0;

    /**
     * The one alpha animator on the container; each new fade cancels the previous one first, so
     * two fades never run on the container at once.
     */
    private ObjectAnimator fadeAnimator;
    private TextView titleText;

    /**
     * Each constant carries the drawable-state attribute that onCreateDrawableState merges into
     * this view's state, so selectors in the layout can react to the mode; New carries 0.
     */
    public enum ViewState {
        New(0),
        Idle(R.attr.state_idle),
        Playing(R.attr.state_playing);

        private int stateAttribute;

        ViewState(int stateAttribute) {
            this.stateAttribute = stateAttribute;
        }

        int getStateAttribute() {
            return stateAttribute;
        }
    }

    /**
     * Starts as Idle, so an initial setViewState(Idle) changes nothing and only cancels the
     * auto-hide.
     */
    private ViewState viewState = ViewState.Idle;

    private ToolbarButton managePagesButton;

    private ViewGroup container;
    private ToolbarButton playButton;
    private View recordButton;
    private View tapper;
    private ViewGroup playBar;
    /**
     * Both sets stay null until buildAnimations runs from the first onMeasure; setViewState checks
     * for null and falls back to showPlayingState.
     */
    AnimatorSet idleAnimation;
    AnimatorSet playingAnimation;

    private ViewGroup topMenu;
    /**
     * Computed in applyReadyFlag from the sticky IndexHolder; setControlsVisible and
     * setIdsVisibility consult it to leave edit controls alone.
     */
    private boolean readOnly;

    Rect tempRect = new Rect();
    int[] tempLocation = new int[2];

    public IdlePlayMenu(Context context) {
        super(context);
    }

    public IdlePlayMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdlePlayMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IdlePlayMenu(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    private ViewGroup editButtons;

    private View addPageButton;

    /**
     * rotateButtons are toggled by VisibleFlag events; editControls, filled in onFinishInflate,
     * lists the views whose visibility is owned by the read-only rule.
     */
    private ArrayList<View> rotateButtons = new ArrayList<View>();
    private ArrayList<View> editControls = new ArrayList<>();

    // flag 1: animations built, flag 2: document attributes loaded
    private void applyReadyFlag(int flag) {
        // Bits accumulate with OR, so flag 1 and flag 2 may arrive in either order; the block runs
        // once readyFlags is 3. Example: buildAnimations gives 1, a later IndexHolder gives 1|2 =
        // 3. Since bits are never cleared, every later IndexHolder reruns the block and re-reads
        // the read-only state.
        readyFlags |= flag;
        if (readyFlags == ( 1 | 2) ) {
            readOnly = ModelUtils.hasFlag(de.greenrobot.event.EventBus.getDefault().getStickyEvent(IndexHolder.class).getIndex());
            // Re-applies the state-based visibility before the read-only override below, which
            // then has the last word on the edit controls.
            setControlsVisible(viewState != ViewState.New);
            for (View view : editControls) {
                // In read-only mode addPageButton becomes INVISIBLE, so it keeps its slot in the
                // layout, while the other edit controls become GONE; otherwise all are made
                // VISIBLE.
                view.setVisibility(readOnly ? (view == addPageButton ? View.INVISIBLE : View.GONE) : View.VISIBLE);
            }
            // The indicator is optional in the layout, hence the null check.
            View view = findViewById(R.id.readOnlyIndicator);
            if (view != null) {
                view.setVisibility(readOnly  ? View.VISIBLE : View.GONE);
            }
        }
    }

    private int readyFlags = 0;

    /**
     * Missing ids are skipped. While read-only, views in editControls are left untouched, so the
     * state animations can't re-show controls hidden by applyReadyFlag.
     */
    private void setIdsVisibility(int visibility, int ... ids) {
        AppUtils.getAccount().isLoggedInAndValid();
        boolean readOnly = isReadOnly();
        for(int id: ids) {
            View view = findViewById(id);
            if (view != null && !(readOnly && editControls.contains(view))) {
                view.setVisibility(visibility);
            }
        }
    }

 /**
  * If the Context does not implement CommandListener, the command is dropped without any error.
  */
 private void dispatchAction(CommandType commandType) {
        if (getContext() instanceof CommandListener) {
            CommandListener listener = (CommandListener) getContext();
            listener.onCommand( new Command(commandType) );
        }
    }

    /**
     * Already visible: a running fade-out is cancelled and alpha restored. Hidden: either a 250 ms
     * fade from 0 to 1, with showListener making it VISIBLE at the start, or an immediate switch
     * to full alpha and VISIBLE.
     */
    private void showContainer(boolean animate) {
        if (container != null) {
            if (container.getVisibility() == View.VISIBLE) {
                if (fadeAnimator != null) {
                    // hideListener is removed before cancel because its onAnimationCancel sets the
                    // container GONE, which would hide the container we are trying to keep shown.
                    fadeAnimator.removeListener(hideListener);
                    fadeAnimator.cancel();
                }
                if (container.getAlpha() < 1) {
                    container.setAlpha(1f);
                }
            } else {
                if (animate) {
                    if (fadeAnimator != null) {
                        // Cancelling a running fade-out here does fire hideListener and set GONE,
                        // but the new animator's showListener sets VISIBLE again as it starts
                        // right after.
                        fadeAnimator.cancel();
                    }
                    fadeAnimator = ObjectAnimator.ofFloat(container, "alpha", 0, 1).setDuration(250);
                    fadeAnimator.addListener(showListener);
                    fadeAnimator.start();
                } else {
                    container.setAlpha(1f);
                    container.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Does nothing in read-only mode. The field is prefilled with the current title only when the
     * sticky PathHolder has a path, so an untitled sketch starts with an empty field rather than
     * the placeholder text.
     */
    private void showRenameDialog() {
        if (!isReadOnly()) {
            final EditText nameInput = new EditText(getContext());
            nameInput.setSelectAllOnFocus(true);
            FrameLayout frameLayout = new FrameLayout(getContext());
            int padding = AppUtils.dpToPx(20);
            frameLayout.addView(nameInput);
            PathHolder pathHolder = de.greenrobot.event.EventBus.getDefault().getStickyEvent(PathHolder.class);
            nameInput.setText(pathHolder != null && pathHolder.hasPath() ? titleText.getText() : "");

            // The builder's button listeners are empty placeholders; the real OK handling is
            // attached after show() below, so the dialog isn't dismissed automatically when the
            // name is blank.
            final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(R.string.set_sketch_name)
                    .setView(frameLayout, padding, padding, padding, padding)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            // Asks for the soft keyboard to open together with the dialog.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The current window attributes are copied, then only width and height changed, so the
            // dialog spans the screen width and wraps its content height.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
            // getButton only returns the button after show(), which is why this listener is set
            // here.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = nameInput.getText().toString();
                    // A blank name shows an error on the field and keeps the dialog open.
                    // Otherwise a TitleHolder is posted and a sticky PathHolder is stored; this
                    // view's PathHolder handler then updates titleText.
                    if (!AppUtils.isBlank(name)) {
                        de.greenrobot.event.EventBus.getDefault().post(new TitleHolder(name));
                        de.greenrobot.event.EventBus.getDefault().postSticky(new PathHolder(name));
                        dialog.dismiss();
                    } else {
                        nameInput.setError(AppUtils.getString(R.string.err_name_mustnotbe_empty));
                    }
                }
            });
        }
    }

    /**
     * Already GONE: only alpha is reset to 1, so a later non-animated show isn't left transparent.
     * Animated: fades 1 to 0 over 250 ms and hideListener sets GONE at end or cancel. Not
     * animated: GONE at once.
     */
    private void hideContainer(boolean animate) {
        if (container != null) {
            if (container.getVisibility() == View.GONE) {
                if (container.getAlpha() < 1) {
                    container.setAlpha(1f);
                }
            } else {
                if (animate) {
                    if (fadeAnimator != null) {
                        fadeAnimator.cancel();
                    }
                    fadeAnimator = ObjectAnimator.ofFloat(container, "alpha", 1, 0).setDuration(250);
                    fadeAnimator.addListener(hideListener);
                    fadeAnimator.start();
                } else {
                    container.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Toggles the main playback controls between VISIBLE and GONE. Ids missing from the layout are
     * skipped, and so are edit controls while read-only. For example add_page stays INVISIBLE in
     * read-only mode.
     */
    private void setControlsVisible(boolean visible) {
        int[] controlIds = new int[] {
                R.id.play,
                R.id.share,
                R.id.playBar,
                R.id.add_page,
                R.id.seekButtons,
                R.id.zoom_one,
                R.id.zoom_all,

        };

        boolean readOnly = isReadOnly();
        for(int ctrlId : controlIds) {
            View view = findViewById(ctrlId);
            if (view != null && !(readOnly && editControls.contains(view))) {
                view.setVisibility(visible ? VISIBLE : GONE);
            }
        }

    }

    private boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Reached from a transition into Playing or a StubAppearingEvent: the container appears
     * immediately and a hide is armed for 5 s later.
     */
    private void onPlayingStarted() {
            playing = true;
            showContainer(false);
            scheduleAutoHide();
            Log.d("clarisketch", String.format("HiddingFrameLayout playing STARTED (%d)", ++eventCount));
    }

    private void onPlayingStopped() {
            // Cancelling a fade-out here makes hideListener set GONE; showContainer(false) below
            // then sees GONE and makes it VISIBLE again. Nulling the field keeps showContainer
            // from touching the finished animator.
            if (fadeAnimator != null) {
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
            playing = false;
            cancelAutoHide();
            showContainer(false);
            Log.d("clarisketch", String.format("HiddingFrameLayout playing STOPPED (%d)", ++eventCount));
    }

    private void scheduleAutoHide() {
            // Removing first re-arms the timer rather than queuing a second hide.
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, idleTimeoutMillis);
    }

    private void cancelAutoHide() {
            handler.removeCallbacks(hideRunnable);
    }

    private void autoHide() {
            // A hide that fires after the state has left Playing does nothing, so Idle and New
            // keep the container shown.
            if (viewState == ViewState.Playing) {
                hideContainer(true);
            }
    }

    private void updateAddPageButton() {
        AppUtils.getAccount().isLoggedInAndValid();
        // Only a ToolbarButton has a locked icon to refresh; other view types are skipped.
        if (addPageButton instanceof  ToolbarButton) {
            ((ToolbarButton)addPageButton).updateLockedIcon();
        }
    }

    /**
     * Non-animated fallback when playingAnimation does not exist yet: it jumps straight to the
     * values that animation ends at. If topMenu has no measured height yet, the translation is 0,
     * and onMeasure applies it later.
     */
    private void showPlayingState() {
        Log.d("IdlePlayMenu", "showPlayingState called.");
        setIdsVisibility(View.GONE, R.id.record, R.id.topIdleMenu);
        setIdsVisibility(View.INVISIBLE, R.id.share, R.id.add_page, R.id.editButtons);

        findViewById(R.id.idlePlayBar).setPadding(0, 0, 0, 0);

        findViewById(R.id.record).setScaleX(0);
        findViewById(R.id.record).setScaleY(0);
        findViewById(R.id.share).setAlpha(0);
        findViewById(R.id.add_page).setAlpha(0);
        topMenu.setTranslationY(-topMenu.getMeasuredHeight());
    }

    /**
     * Animates a view's layout height between two pixel values, used to collapse and expand the
     * edit buttons row.
     */
    public class HeightAnimator extends ValueAnimator {

        protected View target;
        protected int toHeight;
        protected int fromHeight;




        public HeightAnimator(View target, int fromHeight, int toHeight) {
            setIntValues(fromHeight, toHeight);
            this.target = target;
            this.fromHeight= fromHeight;
            this.toHeight = toHeight;
            addUpdateListener(new AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes the interpolated height into the layout params and
                    // requests layout, because changing the params alone doesn't trigger a new
                    // layout pass.
                    final int val = (Integer) animation.getAnimatedValue();
                    HeightAnimator.this.target.getLayoutParams().height = val;
                    HeightAnimator.this.target.requestLayout();
                }
            });
            addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

        }
    }

    /**
     * Needs measured sizes, so it runs from onMeasure, and only once because onMeasure checks
     * idleAnimation. The edit buttons height is captured here, and both sets animate between that
     * value and 0. Both sets run for 250 ms with a 1.5 decelerate curve, then flag 1 is set.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void buildAnimations() {
         int editButtonsHeight = findViewById(R.id.editButtons).getMeasuredHeight();

        if (viewState == ViewState.Playing) {
            // When measured while already Playing, the edit buttons row is collapsed at once; its
            // full height has already been captured above.
            findViewById(R.id.editButtons).getLayoutParams().height = 0;
        }

         View topIdleMenu = findViewById(R.id.topIdleMenu);
         View readOnlyIndicator = findViewById(R.id.readOnlyIndicator);
         Log.v("clarisketch", String.format("AnimMenu height %d", findViewById(R.id.topIdleMenu).getMeasuredHeight()));
        List<Animator> animList = new ArrayList<>();

         playingAnimation = new AnimatorSet();
         animList.add(new HeightAnimator(findViewById(R.id.editButtons),  editButtonsHeight, 0));
         animList.add(ObjectAnimator.ofFloat(findViewById(R.id.record), "scaleX", 1, 0));
         animList.add(ObjectAnimator.ofFloat(findViewById(R.id.record), "scaleY", 1, 0));
         animList.add(ObjectAnimator.ofFloat(findViewById(R.id.share), "alpha", 1, 0));
         animList.add(ObjectAnimator.ofFloat(findViewById(R.id.add_page), "alpha", 1, 0));
         // The top menu slides up by exactly its measured height, and the read-only indicator, if
         // present, moves with it.
         animList.add(ObjectAnimator.ofFloat(topIdleMenu, "translationY", 0, -topIdleMenu.getMeasuredHeight()));
         if (readOnlyIndicator != null) {
             animList.add(ObjectAnimator.ofFloat(readOnlyIndicator, "translationY", 0, -topIdleMenu.getMeasuredHeight()));
         }
         playingAnimation.playTogether(animList.toArray(new Animator[animList.size()]));
         playingAnimation.setDuration(250);
         playingAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
         playingAnimation.addListener(new Animator.AnimatorListener() {
             @Override
             public void onAnimationStart(Animator animation) {

             }

             @Override
             public void onAnimationEnd(Animator animation) {
                 // End and cancel both apply the final hidden visibilities, so an interrupted
                 // transition still leaves the playing layout consistent.
                 setIdsVisibility(View.GONE, R.id.record, R.id.topIdleMenu);
                 setIdsVisibility(View.INVISIBLE, R.id.share, R.id.add_page, R.id.editButtons);
             }

             @Override
             public void onAnimationCancel(Animator animation) {
                 setIdsVisibility(View.GONE, R.id.record, R.id.topIdleMenu);
                 setIdsVisibility(View.INVISIBLE, R.id.share, R.id.add_page, R.id.editButtons);
             }

             @Override
             public void onAnimationRepeat(Animator animation) {

             }
         });

        // The same list is reused for the reverse set; the playing set already holds its own array
        // copy.
        animList.clear();
         animList.add(new HeightAnimator(findViewById(R.id.editButtons), 0, editButtonsHeight));
         animList.add(ObjectAnimator.ofFloat(findViewById(R.id.record), "scaleX", 0, 1));
         animList.add(ObjectAnimator.ofFloat(findViewById(R.id.record), "scaleY", 0, 1));
         animList.add(ObjectAnimator.ofFloat(findViewById(R.id.share), "alpha", 0, 1));
         animList.add(ObjectAnimator.ofFloat(findViewById(R.id.add_page), "alpha", 0, 1));
         animList.add(ObjectAnimator.ofFloat(topIdleMenu, "translationY", -topIdleMenu.getMeasuredHeight(), 0));
         if (readOnlyIndicator != null) {
             animList.add(ObjectAnimator.ofFloat(readOnlyIndicator, "translationY", -topIdleMenu.getMeasuredHeight(), 0));
         }
         idleAnimation = new AnimatorSet();
         idleAnimation.playTogether(animList.toArray(new Animator[animList.size()]));
         idleAnimation.setDuration(250);
         idleAnimation.setInterpolator(new DecelerateInterpolator(1.5f));
         idleAnimation.addListener(new Animator.AnimatorListener() {
             @Override
             public void onAnimationStart(Animator animation) {
                 // Views are made visible as the set starts, so they can be seen growing and
                 // fading in; read-only edit controls stay as they are.
                 setIdsVisibility(View.VISIBLE, R.id.topIdleMenu, R.id.record, R.id.share, R.id.add_page, R.id.editButtons);
             }

             @Override
             public void onAnimationEnd(Animator animation) {


             }

             @Override
             public void onAnimationCancel(Animator animation) {

             }

             @Override
             public void onAnimationRepeat(Animator animation) {

             }
         });
        applyReadyFlag(1);
    }

    /**
     * Toggles the container. In New state a tap never hides it. Showing also arms a hide, which
     * only takes effect while Playing.
     */
    public void onTap() {
        if (container != null && container.getVisibility() == View.VISIBLE) {
            if (viewState != ViewState.New) {
                hideContainer(true);
            }
        } else {
            showContainer(true);
            scheduleAutoHide();
        }
    }

    public ViewState getViewState() {
        return viewState;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // registerSticky immediately delivers the latest sticky events, such as an earlier
        // IndexHolder or PathHolder, so state posted before attach still reaches this view.
        de.greenrobot.event.EventBus.getDefault().registerSticky(this);
        Log.d("clarisketch", "[IdlePlayMenu] onAttachedToWindow()");

    }

    @Override public int[] onCreateDrawableState(int extraSpace) {
        extraSpace++;  // create a new slot for your new state
        // One extra slot is reserved before asking the superclass, so the state attribute of the
        // current viewState fits when merged in; refreshDrawableState calls this again after each
        // state change.
        int[] newDrawableState = super.onCreateDrawableState(extraSpace);
        int[] currentState = new int[] {viewState.getStateAttribute() };
        mergeDrawableStates(newDrawableState, currentState);  // merge in your state
        return newDrawableState;
    }

    @Override
	protected void onDetachedFromWindow() {
		
		// Unregistering and dropping the pending hide stops events and the delayed hide from
		// reaching a detached view.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
        handler.removeCallbacks(hideRunnable);

		super.onDetachedFromWindow();
        Log.d("clarisketch", "[IdlePlayMenu] onDetachedFromWindow()");
	}
	
	public void onEventMainThread(EnabledFlag flag) {
        Log.d("clarisketch", String.format("HiddingFrameLayout HiddingMenuUserActivityEvent(%s) performed (%d)", flag.getEnabled() ? "true" : "false", ++eventCount));
        // Any EnabledFlag cancels the pending hide; only a disabled flag arms a new one 5 s out,
        // while an enabled flag leaves none pending.
        handler.removeCallbacks(hideRunnable);
        if (!flag.getEnabled()) {
            handler.postDelayed(hideRunnable, idleTimeoutMillis);
        }
	}

    public void onEventMainThread(StubAppearingEvent stubAppearingEvent)	{
        // Handled the same way as a transition into Playing.
        onPlayingStarted();
	}

    public void onEventMainThread(VisibleFlag event) {
        for(View rotBtn : rotateButtons) {
            // INVISIBLE rather than GONE, so the rotate buttons keep their space and the layout
            // doesn't shift.
            rotBtn.setVisibility(event.getVisible() ? VISIBLE : INVISIBLE);
        }
        invalidate();
    }

    public void onEventMainThread(PageSegmentList event) {
        // manage_pages shows only when the list has multiple segments and the account is logged in
        // and valid. While read-only, setIdsVisibility leaves it alone because it is an edit
        // control.
        boolean enabled = AppUtils.getAccount().isLoggedInAndValid();
        setIdsVisibility((event.hasMultipleSegments() && enabled) ? VISIBLE : GONE, R.id.manage_pages);
    }

    public void onEventMainThread(IndexHolder event) {
        Log.d("clarisketch", "[IdlePlayMenu] DocumentAttributesLoadedEvent arrived.");
        // Sets flag 2; see applyReadyFlag.
        applyReadyFlag(2);
    }

    public void onEventMainThread(PathHolder event) {
        // The null check covers events delivered before the view has been inflated; a PathHolder
        // without a path shows the untitled string.
        if (titleText != null) {
            titleText.setText(event.hasPath() ? event.getPath() : AppUtils.getString(R.string.untitled_sketch));
        }
    }

    public void onEventMainThread(final DiffPair statePair) {
        // Only real transitions count: into Playing starts, out of Playing stops, and Playing to
        // Playing does nothing. Example: before Playing, after Loaded calls onPlayingStopped and
        // then logs the Loaded state.
        if (statePair.getAfter() == PlayerState.Playing &&
                (statePair.getBefore() != PlayerState.Playing)) {
            onPlayingStarted();
        } else if (statePair.getBefore() == PlayerState.Playing &&
                (statePair.getAfter() != PlayerState.Playing)) {
            onPlayingStopped();
        }
        if (statePair.getAfter() == PlayerState.Loaded) {
            Log.d("clarisketch", String.format("[IdlePlayMenu] document state changed to: %s", statePair.getAfter().toString()));
        }
    }

    @Override
    protected void onFinishInflate() {
        // Looks up child views, wires click and touch listeners and fills editControls. Throws an
        // Error if the play or record view is missing, because later code uses both without
        // checks.
        super.onFinishInflate();

        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });
        // The title is set from the sticky PathHolder now, before attach, so it is right even
        // before any PathHolder event is delivered.
        PathHolder pathHolder = de.greenrobot.event.EventBus.getDefault().getStickyEvent(PathHolder.class);
        titleText.setText(pathHolder != null && pathHolder.hasPath() ? pathHolder.getPath() : AppUtils.getString(R.string.untitled_sketch));
        tapper = findViewById(R.id.tapper);
        if (tapper != null) {
            tapper.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    showContainer(true);
                    scheduleAutoHide();
                    return false;
                }
            });
        }
        container = (ViewGroup)findViewById(R.id.container);
        managePagesButton = ((ToolbarButton) findViewById(R.id.manage_pages));
        topMenu = (ViewGroup) findViewById(R.id.topIdleMenu);
        playBar = (ViewGroup) findViewById(R.id.idlePlayBar);
        editButtons = (ViewGroup)findViewById(R.id.editButtons);
        addPageButton = findViewById(R.id.add_page);

        playBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        playButton = (ToolbarButton) findViewById(R.id.play);
        if (playButton == null)
            throw new Error("Missing view id:play");

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In New state the play button does nothing.
                switch (viewState) {
                    case Idle:
                        dispatchAction(CommandType.StartPlaying);
                        break;
                    case Playing:
                        dispatchAction(CommandType.StopPlaying);
                        break;
                }
            }
        });
        ToolbarButton rotateLeft = (ToolbarButton) findViewById(R.id.rotateLeft);
        ToolbarButton rotateRight = (ToolbarButton) findViewById(R.id.rotateRight);
        rotateLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAction(CommandType.RotateImageLeft);
            }
        });
        rotateRight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAction(CommandType.RotateImageRight);
            }
        });
        rotateButtons.add(rotateLeft);
        rotateButtons.add(rotateRight);

        recordButton = findViewById(R.id.record);
        if (recordButton == null)
          throw  new Error("Missing view id:record");

        Log.d("clarisketch", String.format("[IdlePlayMenu] **** inflate finished. *******************"));

        // Membership in this list is what the read-only rules check, in applyReadyFlag,
        // setIdsVisibility and setControlsVisible.
        editControls.add(editButtons);
        editControls.add(recordButton);
        editControls.add(managePagesButton);
        editControls.add(addPageButton);

        // The read-only toggle is made visible only for admin accounts; otherwise its layout
        // visibility stays unchanged.
        if (AppUtils.getAccount().isAdmin()) {
            View readOnlyBtn = findViewById(R.id.toggle_readonly);
            if (readOnlyBtn != null) {
                readOnlyBtn.setVisibility(View.VISIBLE);
            }
        }

    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Builds the animations on the first measure, when the measured heights they need are
        // known.
        if (idleAnimation == null)
            buildAnimations();

        // If the view is Playing but the top menu was never shifted, for example because
        // showPlayingState ran before its height was measured, it is hidden above now and the
        // drawable state refreshed.
        if (viewState == ViewState.Playing && topMenu.getTranslationY() == 0f) {
            topMenu.setTranslationY(-topMenu.getMeasuredHeight());
            refreshDrawableState();
        }


        // The width is split into five slots. The record button's right margin is half the slot's
        // spare space but at least 15dp, with a -35dp bottom margin. Example: width 1080 gives
        // space 216; a 120 px button gives (216-120)/2 = 48, which beats 15dp (45 px at density
        // 3).
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordButton.getLayoutParams();
        int space = Math.round(((float)getMeasuredWidth()) / 5.0f);
        int spaceRecordRight = Math.max(AppUtils.dpToPx(15), (space - recordButton.getMeasuredWidth()) / 2);
        params.setMargins(0,0,spaceRecordRight, -AppUtils.dpToPx(35));
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * Both end and cancel set the container GONE, so cancelling a fade-out still hides it;
     * showContainer removes this listener first when it must keep the container shown.
     */
    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {

            if (container != null) {
                container.setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

            if (container != null) {
                container.setVisibility(GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * Sets VISIBLE as soon as the fade-in starts, so the alpha ramp from 0 is visible; a cancelled
     * fade-in still leaves the container VISIBLE.
     */
    private Animator.AnimatorListener showListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

            if (container != null) {
                container.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {

            if (container != null) {
                container.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setViewState(ViewState viewState) {
        // On a change: refresh drawable state, show the controls unless New, then run the state's
        // transition and show the container at once. Entering Playing does not arm a hide;
        // onPlayingStarted or a tap does that. Setting the same state again only cancels the
        // pending hide.
        if (this.viewState != viewState) {
            Log.d("clarisketch", String.format("[IdlePlayMenu] setViewState to: %s (old state: %s)", viewState, this.viewState));
            this.viewState = viewState;

            refreshDrawableState();
            setControlsVisible(this.viewState != ViewState.New);
            switch (this.viewState) {
                case Idle:
                    cancelAutoHide();
                    if (idleAnimation != null) {
                        idleAnimation.start();
                    }
                    showContainer(false);
                    break;
                case Playing:
                    if (playingAnimation != null) {
                        playingAnimation.start();
                    } else {
                        showPlayingState();
                    }
                    showContainer(false);
                    break;
                case New:
                    cancelAutoHide();
                    showContainer(false);
                    break;
            }
        } else {
            cancelAutoHide();
        }
        // Runs on every call, whether or not the state changed.
        updateAddPageButton();
    }

}
