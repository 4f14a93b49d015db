/*
 * Keeps one PathIndex per page, created on first use, and forwards each add, remove and query to
 * that page's index. Only creating, fetching and clearing indexes is synchronized on the map; the
 * index calls run outside that lock. Separately, isBigStep compares elapsed playback time with
 * elapsed wall time to detect jumps.
 */
package com.renteren.clarisketch.draw;

import android.util.Log;

import java.util.List;
import java.util.TreeMap;

public class Timeline {

	private TreeMap<Integer, PathIndex> pathIndexes;
	private int lastTime;
	private long lastWallMillis;
	private final long stepThresholdMs;

	public Timeline() {
		pathIndexes = new TreeMap<Integer, PathIndex>();
		stepThresholdMs = 1000;
	}

	PathIndex getIndex(int page) {
		synchronized (pathIndexes) {
			// Any page number is accepted; an unseen page gets an empty index whose first query
			// returns nothing.
			if (!pathIndexes.containsKey(page)) {
				pathIndexes.put(page, new PathIndex());
			}
			return pathIndexes.get(page);
		}
	}

	public List<TimelineItem> queryTime(int time, int page) {
		return getIndex(page).queryTime(time);
	}

	public void clear() {
		synchronized (pathIndexes) {
			for (PathIndex index : pathIndexes.values()) {
				index.clear();
			}
			pathIndexes.clear();
		}
	}

	public void add(DrawPath path, int page) {
		getIndex(page).add(path);
		Log.d("clarisketch", String.format("Timeline path added: %d to page: %d", path.getId(), page));
	}

	public List<TimelineItem> queryStart(int time, int page) {
		return getIndex(page).queryStart(time);
	}

	public void setLastTime(int time) {
		lastTime = time;
		lastWallMillis = System.currentTimeMillis();
	}

	public void addCutoff(DrawPath path, int page) {
		getIndex(page).addCutoff(path);
	}

	public List<TimelineItem> queryPointers(int time, int page) {
		return getIndex(page).queryPointers(time);
	}

	public void remove(DrawPath path, int page) {
		getIndex(page).remove(path);
	}

	// Whether the playback time drifted from the wall clock by more than the threshold
	public boolean isBigStep(int time) {
		boolean isBigStep = false;
		long current = System.currentTimeMillis();
		// Example: if 1500 ms of wall time passed but time moved 200, diff is 1300, which exceeds
		// 1000.
		long currentDiff = Math.abs(current - lastWallMillis);
		long timeDiff = Math.abs(time - lastTime);
		long diff = Math.abs(currentDiff - timeDiff);
		// Every call resets the reference point, so each check covers only the interval since the
		// previous call.
		setLastTime(time);
		if (diff > stepThresholdMs) {
			Log.d("clarisketch", String.format("Time big step: %dms", diff));
		}
		isBigStep = diff > stepThresholdMs;
		return isBigStep;
	}

	public void setTimes(int time, int page) {
		getIndex(page).setTime(time);
		getIndex(page).setStartTime(time);
	}

	public void removeCutoff(DrawPath path, int page) {
		getIndex(page).removeCutoff(path);
	}
}
