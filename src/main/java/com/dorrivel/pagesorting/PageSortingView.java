/*
 * Shows pages in a scrolling list whose items can be dragged to reorder them or dropped on a
 * delete icon. A touch down on a page snapshots it into a bitmap and fades the real item. From
 * then on the item touch listener moves the snapshot with the finger, asks PageAdapter to move the
 * page when the finger passes another item, and scrolls near either end. dispatchDraw paints the
 * snapshot with a shadow above the children and notes whether it overlaps the delete icon. On
 * release that flag decides between removing the page and animating the snapshot into the page's
 * new slot. The listener, the draw pass and the placing animator share the drag state fields.
 */
package com.dorrivel.pagesorting;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.renteren.clarisketch.R;
import com.renteren.language.AppUtils;

public class PageSortingView extends RecyclerView {

	private LinearLayoutManager layoutManager;
	private Handler handler;

	private Paint shadowPaint;
	private float shadowOffset;
	private int shadowInset;

    private Paint glowPaint;
    private RectF glowBounds;
    private Rect iconBounds;
    private Rect shadowBounds;

	private Paint crossPaint;
	private boolean showCross;

	private ValueAnimator placingAnimator;

    /**
     * Points to the view last found for a page in the drag; if findPageView finds nothing laid out
     * on release, the snapshot animates to this view instead.
     */
    private PageView dragView;
	private BitmapDrawable dragDrawable;
	private Page dragPage;
	/**
	 * Center of the pressed item at touch down. Its cross-axis coordinate is used when probing for
	 * the item under the finger, so sideways drift does not miss items.
	 */
	private Point dragCenter;
	/**
	 * The page last moved past, kept so that hovering over one item triggers a single move rather
	 * than one per move event.
	 */
	private Page lastTarget;
	/**
	 * The page met while the dragged page was first. Passing a different page later ends the hold
	 * scroll.
	 */
	private Page lastSwapped;

	private Rect startBounds = new Rect();
	private Rect targetBounds;

	private Rect viewBounds;
	private Rect dragBounds;
	/**
	 * Touch point relative to the item's top-left at touch down, which keeps the snapshot under
	 * the finger where it was grabbed.
	 */
	private Point dragOffset = new Point();
	/**
	 * Scratch rect that is reset from dragBounds on each draw, because intersect overwrites it.
	 */
	private Rect clipBounds = new Rect();

	private int orientation;

	private boolean scrolling;
	private int scrollDirection;
	private int scrollStep;
	private int edgeThreshold;

	private boolean iconHovered;
	/**
	 * While true, startAutoScroll and stopAutoScroll do nothing; only endHoldScroll clears it.
	 */
	private boolean holding = false;
	private Bitmap deleteIcon;
	private int iconMargin;

	public PageSortingView(Context context) {
		super(context);
		initView(context, null);
	}

	public PageSortingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public PageSortingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		handler = new Handler();
		setOverScrollMode(OVER_SCROLL_NEVER);
		TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.PageSortingView);

		// Reads styleable index 0 with a default of 0, which is LinearLayoutManager.HORIZONTAL.
		// The final copy is what the listener below uses.
		final int localOrientation = attributeArray.getInt(0, 0);
		layoutManager = new LinearLayoutManager(context);
		orientation = localOrientation;
		layoutManager.setOrientation(orientation);

		setLayoutManager(layoutManager);

		addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			}

			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
				// Check and cancel placing animation
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// end() rather than cancel() runs onAnimationEnd right away, clearing the
					// previous drag before the new one is set up below.
					if (placingAnimator != null && placingAnimator.isRunning()) {
						placingAnimator.end();
					}

					View v = PageSortingView.this.findChildViewUnder(event.getX(), event.getY());

					// A single child has nothing to reorder against, so no drag starts.
					if (v instanceof PageView && getChildCount() > 1) {
						dragPage = ((PageView)v).getPage();
						dragView = (PageView)v;
						dragDrawable = createDragDrawable((PageView) v, event.getX(), event.getY());
						dragCenter = new Point(v.getLeft() + (v.getWidth() / 2), v.getTop() + (v.getHeight() / 2));
						v.setAlpha(0.1f);
						showCross = false;
					}
				}
				// Returning true routes the rest of the gesture to onTouchEvent. Once dragPage is
				// null, touches are no longer intercepted.
				return dragPage != null;
			}

			@Override
			public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// endHoldScroll runs first so that the holding flag no longer blocks
					// stopAutoScroll.
					endHoldScroll();
					stopAutoScroll();
					if (dragPage != null) {
						if (!iconHovered) {
							// Finds the page's current slot after all moves; the result is null
							// when that position has no attached view.
							PageView dropPageView = findPageView(dragPage);
							if (dropPageView == null) {
								dropPageView = dragView;
							}
							((PageAdapter)getAdapter()).setDragView(dropPageView);
							targetBounds = new Rect(dropPageView.getLeft(), dropPageView.getTop(), dropPageView.getRight(), dropPageView.getBottom());
							startBounds.set(dragBounds);
							startPlacingAnimation();
						} else {
							// Dropped on the delete icon
							iconHovered = false;
							((PageAdapter)getAdapter()).removePage(dragPage);
							clearDrag();
						}
					}
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// Keeps the grab offset. For example, grabbed 40 px from the left with the
					// finger at x 300, the snapshot's left edge sits at 260.
					dragBounds.offsetTo(Math.round(event.getX() - dragOffset.x), Math.round(event.getY() - dragOffset.y));
					if (dragDrawable != null) {
						dragDrawable.setBounds(dragBounds);
						invalidate();
					}

					if (dragPage != null) {
						View v;
						// Probes along the list axis only; the other coordinate is pinned to the
						// item's original center.
						if (localOrientation == LinearLayoutManager.VERTICAL) {
							v = PageSortingView.this.findChildViewUnder(dragCenter.x, event.getY());
						} else {
							v = PageSortingView.this.findChildViewUnder(event.getX(), dragCenter.y);
						}
						if (v instanceof PageView) {
							PageView other = (PageView)v;
							// Skips the dragged page itself and the page just moved past, so one
							// hover does not trigger repeated moves.
							if (other.getPage() != dragPage && other.getPage() != lastTarget) {
								lastTarget = other.getPage();
								// If the dragged page is first, a hold scroll toward the start
								// begins and remembers this page. Meeting any other page
								// afterwards ends it.
								if (((PageAdapter)getAdapter()).isFirst(dragPage)) {
									startHoldScroll();
									lastSwapped = other.getPage();
								} else if (lastSwapped != other.getPage()) {
									endHoldScroll();
								}

								getPageAdapter().movePage(dragPage, other.getPage());
								dragView = findPageView(other.getPage());
							} else {
								if (other.getPage() == dragPage) {
									// The finger is back over the dragged item, so clearing
									// lastTarget lets the same neighbour trigger a move again.
									lastTarget = null;
								}
							}
						}
					}

					// Check if we should scroll the list.
					if ((localOrientation == LinearLayoutManager.VERTICAL ? event.getY() : event.getX()) < edgeThreshold) {
						startAutoScroll(-1);
					} else if ((localOrientation == LinearLayoutManager.VERTICAL ? event.getY() : event.getX()) > (localOrientation == LinearLayoutManager.VERTICAL ? getHeight() : getWidth()) - edgeThreshold) {
						startAutoScroll(1);
					} else {
						stopAutoScroll();
					}
				}
			}
		});

		shadowOffset = AppUtils.dpToPx(3f);
		shadowPaint = new Paint();
		shadowPaint.setShadowLayer(10, shadowOffset, shadowOffset, 0x44000000);
		shadowPaint.setAntiAlias(true); //you must disable hardware acceleration on the view!
		shadowInset = AppUtils.dpToPx(5f);

		glowBounds = new RectF();
		iconBounds = new Rect();
		shadowBounds = new Rect();
		glowPaint = new Paint();
		glowPaint.setColor(Color.TRANSPARENT);
		// A transparent fill with a red shadow draws only a glow, used around the hovered icon.
		glowPaint.setShadowLayer(AppUtils.dpToPx(50f), 0, 0, 0x88FF0000);
		shadowPaint.setAntiAlias(true);
		scrollStep = AppUtils.dpToPx(10f);
		edgeThreshold = AppUtils.dpToPx(100f);

		crossPaint = new Paint();
		crossPaint.setAntiAlias(true);
		crossPaint.setStrokeWidth(AppUtils.dpToPx(5f));
		crossPaint.setColor(0xBBFF0000);
		crossPaint.setStyle(Paint.Style.STROKE);

		iconMargin = AppUtils.dpToPx(10f);
		deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_grey600_36dp);
	}

	/**
	 * Also sets viewBounds, dragBounds and dragOffset, which the move handler uses, so it has to
	 * run at touch down.
	 */
	private BitmapDrawable createDragDrawable(View v, float touchX, float touchY) {
		int viewWidth = v.getWidth();
		int viewHeight = v.getHeight();
		int viewLeft = v.getLeft();
		int viewTop = v.getTop();
		Bitmap snapshot = snapshotView(v);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), snapshot);

		viewBounds = new Rect(viewLeft, viewTop, viewLeft + viewWidth, viewTop + viewHeight);
        dragBounds = new Rect(viewBounds);
        dragOffset.set((int)touchX - viewLeft, (int)touchY - viewTop);
        drawable.setBounds(dragBounds);
		return drawable;
	}

	private PageView findPageView(Page page) {
		int index = getPageAdapter().indexOfPage(page);
		return (PageView)layoutManager.findViewByPosition(index);
	}

	private Bitmap snapshotView(View v) {
		Bitmap result = drawViewToBitmap(v);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(result, 0, 0, null);
		return result;
	}

	/**
	 * The animator is built once and reused. Its int values are never read; only the animated
	 * fraction drives the motion.
	 */
	private ValueAnimator getPlacingAnimator() {
		if (placingAnimator == null) {
			placingAnimator = new ValueAnimator();
			placingAnimator.setDuration(500);
			placingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					float updateFactor = animation.getAnimatedFraction();
					// Linear interpolation: a start left of 100, a target left of 300 and a
					// fraction of 0.5 give 200.
					int stepX = Math.round(startBounds.left + ((targetBounds.left - startBounds.left) * updateFactor));
					int stepY = Math.round(startBounds.top + ((targetBounds.top - startBounds.top) * updateFactor));
					// The shadow offset shrinks to zero as the snapshot settles, and
					// onAnimationEnd restores it for the next drag.
					shadowPaint.setShadowLayer(10, shadowOffset * (1 - updateFactor), shadowOffset * (1 - updateFactor), 0x44000000);

					dragBounds.offsetTo(stepX, stepY);
					if (dragDrawable != null) {
						dragDrawable.setBounds(dragBounds);
						invalidate();
					}
				}
			});
			placingAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The snapshot is dropped only here, so it keeps being drawn for the whole
					// animation even though dragPage was already cleared.
					dragPage = null;
					dragDrawable = null;
					invalidate();
					shadowPaint.setShadowLayer(10, shadowOffset, shadowOffset, 0x44000000);
					getPageAdapter().clearDragView();
					resetChildAlpha();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}
		return placingAnimator;
	}

	private Bitmap drawViewToBitmap(View v) {
		Bitmap result = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		v.draw(canvas);
		return result;
	}

	private PageAdapter getPageAdapter() {
		return (PageAdapter)getAdapter();
	}

	private void resetChildAlpha() {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(1);
		}
	}

	private void clearDrag() {
		dragPage = null;
		dragDrawable = null;
		invalidate();
	}

	private void startPlacingAnimation() {
		// Clearing dragPage first means touches during the animation are not intercepted as a
		// drag.
		dragPage = null;
		ValueAnimator animator = getPlacingAnimator();
		if (animator.isRunning()) {
			animator.cancel();
		}
		animator.setIntValues(1000);
		animator.start();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		BitmapDrawable localCopy = dragDrawable;
		if (localCopy != null) {
			// A software layer is used so that the shadow layer on shadowPaint is rendered.
			setLayerType(View.LAYER_TYPE_SOFTWARE, shadowPaint);
			shadowBounds.set(dragBounds);
			clipBounds.set(shadowBounds);
			// The shadow rect is inset inside the snapshot so that only its offset blurred edge
			// shows.
			shadowBounds.inset(shadowInset, shadowInset);
			canvas.drawRect(shadowBounds, shadowPaint);
			localCopy.draw(canvas);

			if (showCross) {
				canvas.drawLine(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom, crossPaint);
				canvas.drawLine(clipBounds.left, clipBounds.bottom, clipBounds.right, clipBounds.top, crossPaint);
			}
			// Updated only while a snapshot is drawn. The release handler reads it, so it reflects
			// the last frame drawn.
			iconHovered = clipBounds.intersect(iconBounds);
        }

		// The delete icon is drawn every frame at the bounds set in onSizeChanged, whether or not
		// a drag is in progress.
		canvas.drawBitmap(deleteIcon, iconBounds.left, iconBounds.top, null);
		if (iconHovered) {
			glowBounds.set(iconBounds);
			glowBounds.inset(-20, -20);
			canvas.drawRoundRect(glowBounds, 10, 10, glowPaint);
		}
	}

	int scrollLogCount = 0;
	/**
	 * Does nothing while holding. Repeated calls only change the direction, and the task is posted
	 * only when scrolling was off.
	 */
	void startAutoScroll(int localDirection) {
		if (!holding) {
			Log.d("La", String.format("Scrolling-start %d", scrollLogCount++));
			scrollDirection = localDirection;
			if (!scrolling) {
				scrolling = true;
				postOnAnimation(autoScrollTask);
			}
		}
	}

	/**
	 * Scrolls scrollStep px per animation frame in scrollDirection, reposting itself until
	 * scrolling goes false.
	 */
	Runnable autoScrollTask = new Runnable() {
		@Override
		public void run() {
			if (scrolling) {
				if (orientation == LinearLayoutManager.VERTICAL) {
					scrollBy(0, scrollStep * scrollDirection);
				} else {
					scrollBy(scrollStep * scrollDirection, 0);
				}
				if (scrolling) {
					PageSortingView.this.postOnAnimation(this);
				}
			}
		}
	};

	public int getOrientation() {
		return orientation;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (deleteIcon != null) {
			int icx;
			int icy;

            // Vertical lists put the icon at the right edge, centered vertically; horizontal ones
            // put it at the bottom, centered horizontally. For example, a width of 1000, an icon
            // 100 wide and a margin of 30 give icx 870.
            if (orientation == LinearLayoutManager.VERTICAL) {
                icx = w - iconMargin - deleteIcon.getWidth();
                icy = (h / 2) - (deleteIcon.getHeight() / 2);

            } else {
                icx = (w / 2) - (deleteIcon.getWidth() / 2);
                icy = h - iconMargin - deleteIcon.getHeight();
			}
			iconBounds.set(icx, icy, icx + deleteIcon.getWidth(), icy + deleteIcon.getHeight());
		}
	}

	void stopAutoScroll() {
		if (!holding) {
			Log.d("La", String.format("Scrolling-STOP %d", scrollLogCount++));
			scrolling = false;
		}
	}

	/**
	 * Forces scrolling toward the start and sets holding so that the edge checks cannot stop it.
	 */
	void startHoldScroll() {
		holding = true;
		scrollDirection = -1;
		if (!scrolling) {
			scrolling = true;
			postOnAnimation(autoScrollTask);
		}
	}

	/**
	 * The only place holding is cleared; it also stops any scroll in progress.
	 */
	void endHoldScroll() {
		holding = false;
		scrolling = false;
	}
}
