/*
 * Draws random strokes on a background thread. Each pass builds a cubic Bezier curve with random
 * control points inside the bounds given to start, samples it into a point queue, and posts one
 * point per loop on the default EventBus as a PointWithIndex: 0 for the first point, 2 for the
 * middle ones and 1 for the last. Every several curves it first posts a CommandEvent with a
 * randomly picked pen. The constructor registers for events, so a StopEvent stops the worker, and
 * release unregisters it. start, stopThread and the worker share the running and thread fields,
 * which the loop checks on each pass.
 */
package com.dorrivel.pagecurl;

import android.graphics.Point;
import android.graphics.PointF;

import com.renteren.clarisketch.command.SetPenCommand;
import com.renteren.clarisketch.model.CommandEvent;
import com.renteren.clarisketch.model.PointWithIndex;
import com.renteren.clarisketch.model.NewDrawingEvent;
import com.renteren.clarisketch.model.AutoDrawRequest;
import com.renteren.clarisketch.model.StopEvent;
import com.renteren.language.AppUtils;
import com.renteren.language.EventBusHolder;
import com.renteren.language.PenSettings;

import java.util.ArrayList;
import java.util.Random;

public class PageCurlAnimator implements Runnable {

	/**
	 * Serves both as the pause in milliseconds between loop passes and as the pixel divisor for
	 * the sample count in generateCurve.
	 */
	private final int frameCount = 5;
	private final int maxPoints = 50;
	/**
	 * Control points 2 to 4 lie within this share of the bounds from the start point. With 800x800
	 * bounds that is up to 159 px either way, because nextInt(160) yields 0 to 159.
	 */
	private final float rangeRatio = 0.2f;

	public void onEvent(StopEvent event) {
		stopThread();
	}

	/**
	 * These are volatile because stopThread writes them from another thread while run reads them
	 * on each pass.
	 */
	private volatile boolean running;
	private volatile Thread thread;
	private Point bounds = new Point(800, 800);
	private ArrayList<PointF> points = new ArrayList<PointF>();
	private Random random = new Random(System.currentTimeMillis());

	public PageCurlAnimator() {
		de.greenrobot.event.EventBus.getDefault().register(this);
	}

	private void startThread() {
		// Only one worker runs at a time. start does nothing while thread is set, and stopThread
		// clears it so a later start makes a new worker.
		if (thread == null) {
			thread = new Thread(this);
			running = true;
			thread.start();
		}
	}

	@Override
	public void run() {
		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			running = false;
		}

		// Counts the curves left before the first pen change, from 0 to 9. A 0 drops below zero on
		// the first curve, so a pen is picked at once.
		int penWaitCount = random.nextInt(10);
		boolean shouldEnd = false;
		PointF lastPoint = null;
        boolean justStarted = false;

		// The identity check ends this loop once stopThread nulls the field, even if a newer
		// worker has started since.
		while(running && thread == Thread.currentThread()) {
			// If we have no more points generate a new ones
			if (points.size() == 0) {
                justStarted = true;
				generateCurve();
			} else {
				lastPoint = points.remove(0);

                // The first point of each curve gets an extra 50 ms pause, the pen check and index
                // 0.
                if (justStarted) {

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        running = false;
                    }

                    penWaitCount--;
                    if (penWaitCount <= 0) {
						PenSettings penSettings = pickRandomPen();
						de.greenrobot.event.EventBus.getDefault().post(new CommandEvent(new SetPenCommand(penSettings.getPaint(), penSettings.getLevel())));
						// The next pen change comes after 5 to 14 more curves.
						penWaitCount = random.nextInt(10)+5;
					}
                    de.greenrobot.event.EventBus.getDefault().post(new PointWithIndex(lastPoint, 0));
					// Marks a stroke as open, so that if the loop stops mid-curve the code after
					// it still sends a closing point.
					shouldEnd = true;
                    justStarted = false;
                } else {
					de.greenrobot.event.EventBus.getDefault().post(new PointWithIndex(lastPoint, 2));
				}

				// The point just taken was the curve's last, so a second event with index 1 closes
				// the stroke.
				if (points.size() == 0) {
					de.greenrobot.event.EventBus.getDefault().post(new PointWithIndex(lastPoint, 1));
					shouldEnd = false;
				}
			}

			// Sleep briefly to pace point generation
			try {
				Thread.sleep(frameCount);
			} catch (InterruptedException e) {
				running = false;
			}
		}

		// Closes a stroke that was left open when running went false or the thread field changed
		// before the curve's last point.
		if (shouldEnd && lastPoint != null) {
			de.greenrobot.event.EventBus.getDefault().post(new PointWithIndex(lastPoint, 1));
		}
	}

	private void generateCurve() {
		PointF point1 = new PointF(random.nextInt(bounds.x), random.nextInt(bounds.y));
		PointF[] curvePoints = new PointF[4];

		// Control point 1 (start point)
		curvePoints[0] = point1;

		// Control point 2
		curvePoints[1] = new PointF(point1.x + random.nextInt(Math.round(bounds.x * rangeRatio)) * (random.nextBoolean() ? -1 : 1),
									point1.y + random.nextInt(Math.round(bounds.y * rangeRatio)) * (random.nextBoolean() ? -1 : 1));

		// Control point 3
		curvePoints[2] = new PointF(point1.x + random.nextInt(Math.round(bounds.x * rangeRatio)) * (random.nextBoolean() ? -1 : 1),
				point1.y + random.nextInt(Math.round(bounds.y * rangeRatio)) * (random.nextBoolean() ? -1 : 1));

		// Control point 4
		curvePoints[3] = new PointF(point1.x + random.nextInt(Math.round(bounds.x * rangeRatio)) * (random.nextBoolean() ? -1 : 1),
				point1.y + random.nextInt(Math.round(bounds.y * rangeRatio)) * (random.nextBoolean() ? -1 : 1));

		// Takes at least 20 samples, and longer curves get one per 5 px of straight start-to-end
		// distance. For example, a 300 px gap gives 60 steps and an increment of about 0.0167.
		float stepCount = Math.max(20, AppUtils.distance(curvePoints[0], curvePoints[3]) / frameCount);
		float increment = stepCount > 0 ? 1/stepCount : 1;

		// t advances in float steps and stays below 1, so the last sample falls just short of the
		// end control point.
		for(float i = 0; i < 1; i += increment) {

			PointF iterationPoint = new PointF();
			// This is the cubic Bezier sum (1-t)^3 P0 + 3(1-t)^2 t P1 + 3(1-t) t^2 P2 + t^3 P3,
			// evaluated for x and y separately.
			iterationPoint.set( (float)(Math.pow(1-i, 3.0f) * curvePoints[0].x +
							   3 * Math.pow(1-i, 2) * i * curvePoints[1].x +
							   3*(1-i)*Math.pow(i, 2)*curvePoints[2].x +
							   Math.pow(i, 3)*curvePoints[3].x),
								(float)(Math.pow(1 - i, 3) * curvePoints[0].y +
							    3 * Math.pow(1 - i, 2) * i * curvePoints[1].y +
							    3 * (1 - i) * Math.pow(i, 2) * curvePoints[2].y +
							    Math.pow(i, 3) * curvePoints[3].y));
			points.add(iterationPoint);
		}
	}

    public void reset() {
        de.greenrobot.event.EventBus.getDefault().post(new NewDrawingEvent());
    }

    /**
     * Sets the area the curves are drawn in, posts an AutoDrawRequest, then starts the worker if
     * none is running.
     */
    public void start(Point drawBounds) {
        bounds.set(drawBounds.x, drawBounds.y);

        de.greenrobot.event.EventBus.getDefault().post(new AutoDrawRequest());
        startThread();
    }

	/**
	 * The worker is not interrupted; it exits at its next loop check, which can come up to one
	 * sleep later.
	 */
	public void stopThread() {
		running = false;
		thread = null;
	}

	public void release() {
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		stopThread();
	}

	/**
	 * Builds a pen name from f or b plus a digit from 1 to 3, and looks it up through
	 * EventBusHolder.
	 */
	public PenSettings pickRandomPen() {
		int penIndex = random.nextInt(3) + 1;
		String penName = String.format("%s%d", (random.nextBoolean() ? "f" : "b"), penIndex);
		return EventBusHolder.getInstance().getPenSettings(penName);
	}
}
