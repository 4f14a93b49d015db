/*
 * Shows a playback menu child on top of this frame and fades it away after 20 seconds without user
 * activity. The view registers with the default EventBus while attached. Player-state transition
 * events show the menu and start or stop the hide timer. Activity-flag events pause or restart the
 * timer. Taps on the tapper child fade the menu in or out. Menu visibility is driven both directly
 * and by the fade animators' listeners, which set VISIBLE or GONE when an animation starts, ends
 * or is cancelled. All of these share the single fadeAnimator field.
 */
package com.renteren.clarisketch.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.renteren.clarisketch.R;
import com.renteren.clarisketch.model.DiffPair;
import com.renteren.clarisketch.model.EnabledFlag;
import com.renteren.clarisketch.media.PlayerState;

public class HiddingFrameLayout
	extends FrameLayout
	implements View.OnTouchListener
{
	/**
	 * Auto-hide delay in milliseconds: 20 * 1000 = 20 seconds.
	 */
	private final int hideDelay = 20 * 1000;
	/**
	 * A Handler built with no arguments posts to the looper of the thread that constructs the
	 * view, so hideRunnable runs on that thread.
	 */
	private Handler handler = new Handler();
	private Runnable hideRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			autoHide();
		}
	};

	/**
	 * True between a transition into PlayerState.Playing and a transition out of it.
	 * onFinishInflate reads it so a menu inflated during playback is shown at once.
	 */
	private boolean playing;

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The callback is removed here so the hide runnable cannot fire on a view that has left
		// the window.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		handler.removeCallbacks(hideRunnable);

		super.onDetachedFromWindow();
	}

	private void onPlayStarted()
	{
		playing = true;
		// When playback starts the menu appears fully opaque at once, without a fade, and the
		// 20-second countdown begins.
		showMenu(false);
		scheduleHide();
		Log.d("clarisketch", String.format("HiddingFrameLayout playing STARTED (%d)", ++eventCount));
	}

	private void onPlayStopped()
	{
		// Cancelling first lets the animator's listener settle visibility: a hide fade is set to
		// GONE and a show fade to VISIBLE. The non-animated showMenu below then forces the menu
		// visible at alpha 1 in either case.
		if (fadeAnimator != null)
		{
			fadeAnimator.cancel();
			fadeAnimator = null;
		}

		playing = false;
		// While stopped the menu stays up, so any pending auto-hide is dropped.
		handler.removeCallbacks(hideRunnable);
		showMenu(false);
		Log.d("clarisketch", String.format("HiddingFrameLayout playing STOPPED (%d)", ++eventCount));
	}

	private void scheduleHide()
	{
		// Removing first means repeated calls restart the 20-second countdown instead of queuing
		// several hides.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, hideDelay);
	}

	/**
	 * Holds the current show or hide fade. It is replaced each time a new fade starts.
	 */
	private ObjectAnimator fadeAnimator;

	private void showMenu(boolean animate)
	{
		if (playingMenu != null)
		{
			if (playingMenu.getVisibility() == View.VISIBLE)
			{
				// hideListener is detached before cancel, because its onAnimationCancel would set
				// the menu to GONE and undo this show.
				if (fadeAnimator != null)
				{
					fadeAnimator.removeListener(hideListener);
					fadeAnimator.cancel();
				}
				// Restores full opacity when a hide fade was stopped partway.
				if (playingMenu.getAlpha() < 1.0f)
					playingMenu.setAlpha(1.0f);
			}
			else
			{
				if (animate)
				{
					if (fadeAnimator != null)
						fadeAnimator.cancel();

					// A 250 ms fade from alpha 0 to 1. showListener makes the menu VISIBLE as soon
					// as the animation starts.
					fadeAnimator = ObjectAnimator.ofFloat(playingMenu, "alpha", 0.0f, 1.0f);
					fadeAnimator.setDuration(250);
					fadeAnimator.addListener(showListener);
					fadeAnimator.start();
				}
				else
				{
					// Without animation, alpha is reset first so a menu hidden by an earlier fade
					// does not reappear transparent.
					playingMenu.setAlpha(1.0f);
					playingMenu.setVisibility(VISIBLE);
				}
			}
		}
	}

	private void hideMenu(boolean animate)
	{
		if (playingMenu != null)
		{
			// The menu is already hidden. Alpha is still reset to 1 so a later non-animated show
			// is not left at 0.
			if (playingMenu.getVisibility() == View.GONE)
			{
				if (playingMenu.getAlpha() < 1.0f)
					playingMenu.setAlpha(1.0f);
			}
			else
			{
				if (animate)
				{
					if (fadeAnimator != null)
						fadeAnimator.cancel();

					// A 250 ms fade from alpha 1 to 0. hideListener sets GONE when the fade ends
					// or is cancelled.
					fadeAnimator = ObjectAnimator.ofFloat(playingMenu, "alpha", 1.0f, 0.0f);
					fadeAnimator.setDuration(250);
					fadeAnimator.addListener(hideListener);
					fadeAnimator.start();
				}
				else
				{
					// The instant hide leaves alpha as it is, and showMenu restores it.
					playingMenu.setVisibility(GONE);
				}
			}
		}
	}

	private void autoHide()
	{
		hideMenu(true);
	}

	/**
	 * A true flag cancels the pending auto-hide so the menu stays up. A false flag restarts the
	 * full 20-second delay.
	 */
	public void onEventMainThread(EnabledFlag event)
	{
		Log.d("clarisketch", String.format("HiddingFrameLayout HiddingMenuUserActivityEvent(%s) performed (%d)", event.getEnabled() ? "true" : "false", ++eventCount));
		handler.removeCallbacks(hideRunnable);
		if (!event.getEnabled())
		{
			handler.postDelayed(hideRunnable, hideDelay);
		}
	}

	/**
	 * Only edges are handled. Before != Playing and after == Playing starts playback. Before ==
	 * Playing and after != Playing stops it. Any other pair, such as Playing to Playing, is
	 * ignored.
	 */
	public void onEventMainThread(DiffPair args)
	{
		if (args.getAfter() == PlayerState.Playing && args.getBefore() != PlayerState.Playing)
		{
			onPlayStarted();
		}
		else if (args.getBefore() == PlayerState.Playing && args.getAfter() != PlayerState.Playing)
		{
			onPlayStopped();
		}
	}

	@TargetApi(21)
	public HiddingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public HiddingFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public HiddingFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HiddingFrameLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// tapper and playingMenu are looked up only after inflation, because children do not exist
		// before this callback.
		tapper = findViewById(R.id.tapper);
		if (tapper != null)
		{
			tapper.setOnTouchListener(this);
		}

		playingMenu = findViewById(R.id.playingMenu);
		if (playing)
		{
			showMenu(false);
			scheduleHide();
		}
	}

	private View tapper;
	private View playingMenu;

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Raw screen coordinates are compared with the menu's on-screen rectangle, because the
		// event comes from the tapper view and not from the menu.
		if (isPointInside(playingMenu, (int)event.getRawX(), (int)event.getRawY()))
		{
			// поскольку тапнули именно по меню, сам факт действия "Tapper-а" неправомерен
			// игнорируем его, но в целях устойчивости работы планируем автоскрытие через таймаут
			showMenu(true);
			scheduleHide();
		}
		else if (playingMenu != null && playingMenu.getVisibility() == View.VISIBLE)
		{
			// меню видимо - скрываем его сразу же, с анимацией
			hideMenu(true);
		}
		else
		{
			// очевидная обработка в предположении что меню таки скрыто
			showMenu(true);
			scheduleHide();
		}

		Log.d("clarisketch", String.format("HiddingFrameLayout - tapper was TOUCHED (%d)", ++eventCount));
		// Returning false leaves the touch unconsumed, so the tapper's own handling still runs.
		return false;
	}

	/**
	 * Reused by isPointInside for each touch, so no objects are allocated per event.
	 */
	Rect visibleRect = new Rect();
	int[] location = new int[2];

	/**
	 * Shifts the view's local drawing rectangle by its screen position. For example, a 200x80 menu
	 * at screen (50, 900) covers (50, 900)-(250, 980), and the point (100, 950) is inside it.
	 */
	private boolean isPointInside(View v, int x, int y)
	{
		v.getDrawingRect(visibleRect);
		v.getLocationOnScreen(location);
		visibleRect.offset(location[0], location[1]);
		return visibleRect.contains(x, y);
	}

	/**
	 * A running counter used only to number the debug log lines.
	 */
	private int eventCount = 0;

	/**
	 * Hides the menu whether the hide fade finishes or is cancelled, so the menu never stays
	 * visible at a partial alpha once hiding has started.
	 */
	private Animator.AnimatorListener hideListener = new Animator.AnimatorListener()
	{
		@Override
		public void onAnimationStart(Animator animation)
		{
		}
		@Override
		public void onAnimationEnd(Animator animation)
		{
			if (playingMenu != null)
				playingMenu.setVisibility(View.GONE);
		}
		@Override
		public void onAnimationCancel(Animator animation)
		{
			if (playingMenu != null)
				playingMenu.setVisibility(View.GONE);
		}
		@Override
		public void onAnimationRepeat(Animator animation)
		{

		}
	};

	/**
	 * Makes the menu visible at the start of a show fade so the alpha change can be seen.
	 * Cancelling a show also leaves it visible.
	 */
	private Animator.AnimatorListener showListener = new Animator.AnimatorListener()
	{
		@Override
		public void onAnimationStart(Animator animation)
		{
			if (playingMenu != null)
				playingMenu.setVisibility(View.VISIBLE);
		}
		@Override
		public void onAnimationEnd(Animator animation)
		{
		}
		@Override
		public void onAnimationCancel(Animator animation)
		{
			if (playingMenu != null)
				playingMenu.setVisibility(View.VISIBLE);
		}
		@Override
		public void onAnimationRepeat(Animator animation)
		{

		}
	};
}
