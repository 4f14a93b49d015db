/*
 * Buckets timeline items by integer time so playback can find what changed between two successive
 * query times. Ordinary items go into startIndex under their min time, and into endIndex under
 * their max time and any cutoff; DrawPointerPath items go only into pointerIndex under their min
 * time. Each query method keeps its own last time and returns the buckets whose keys lie in
 * [min(last, time), max(last, time)), so scrubbing backwards works too. The first query after
 * construction only records the time and returns nothing; setTime and setStartTime can seed these
 * cursors.
 */
package com.renteren.clarisketch.draw;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PathIndex {
	private TreeMap<Integer, List<TimelineItem>> endIndex = new TreeMap<Integer, List<TimelineItem>>();
	private TreeMap<Integer, List<TimelineItem>> startIndex = new TreeMap<Integer, List<TimelineItem>>();
	private TreeMap<Integer, List<TimelineItem>> pointerIndex = new TreeMap<Integer, List<TimelineItem>>();
	/**
	 * -1 means there has been no earlier query; prevTime holds the time before lastTime and drives
	 * the cutoff rescan.
	 */
	private int lastTime = -1;
	private int prevTime = -1;
	private int lastStartTime = -1;
	private int lastPointerTime = -1;
	private long lastQueryMillis;

	/**
	 * Creates the bucket on first use and skips an item that is already in it, so adding the same
	 * item twice is harmless.
	 */
	private void addEnd(int time, TimelineItem item) {
		if (!endIndex.containsKey(time)) {
			endIndex.put(time, new ArrayList<TimelineItem>());
		}
		if (!endIndex.get(time).contains(item)) {
			endIndex.get(time).add(item);
		}
	}

	private void addStart(int time, TimelineItem item) {
		if (!startIndex.containsKey(time)) {
			startIndex.put(time, new ArrayList<TimelineItem>());
		}
		if (!startIndex.get(time).contains(item)) {
			startIndex.get(time).add(item);
		}
	}

	// A query that runs longer than 25 ms is aborted
	private boolean isOverBudget() {
		long time = System.currentTimeMillis();
		// Counted from lastQueryMillis, which queryTime and queryStart set on entry; queryPointers
		// never checks it.
		return (time - lastQueryMillis > 25);
	}

	private void addPointer(int time, TimelineItem item) {
		if (!pointerIndex.containsKey(time)) {
			pointerIndex.put(time, new ArrayList<TimelineItem>());
		}
		if (!pointerIndex.get(time).contains(item)) {
			pointerIndex.get(time).add(item);
		}
	}

	public List<TimelineItem> queryTime(int time) {
		lastQueryMillis = System.currentTimeMillis();
		List<TimelineItem> items = new ArrayList<TimelineItem>();
		if (lastTime >= 0) {
			if (lastTime != time) {
				// Example: lastTime 100 and time 250 return the end buckets 100 through 249, while
				// bucket 250 waits for the next step.
				for (Map.Entry<Integer, List<TimelineItem>> entry : endIndex.subMap(Math.min(lastTime, time), Math.max(
						lastTime, time)).entrySet()) {
					items.addAll(entry.getValue());
					if (isOverBudget()) {
						throw new PathError();
					}
				}
			}
		}
		// Rescans the previous step's window and adds the items whose positive cutoff falls inside
		// it.
		if (prevTime >= 0 && prevTime != lastTime) {
			for (Map.Entry<Integer, List<TimelineItem>> entry : endIndex.subMap(Math.min(prevTime, lastTime), Math.max(
					prevTime, lastTime)).entrySet()) {
				for (TimelineItem item : entry.getValue()) {
					if (item.getCutoff() > 0 && item.getCutoff() >= Math.min(prevTime, lastTime)
							&& item.getCutoff() < Math.max(prevTime, lastTime)) {
						items.add(item);
					}
					if (isOverBudget()) {
						throw new PathError();
					}
				}
			}
		}
		// The cursors advance only when no PathError was thrown, so an aborted query can be
		// retried from the same place.
		prevTime = lastTime;
		lastTime = time;
		return items;
	}

	/**
	 * Leaves the time cursors untouched, so the next query still compares against the old times.
	 */
	public void clear() {
		endIndex.clear();
		startIndex.clear();
		pointerIndex.clear();
	}

	public void add(TimelineItem item) {
		if (item instanceof DrawPointerPath) {
			addPointer(item.getMinTime(), item);
		} else {
			addStart(item.getMinTime(), item);
			addEnd(item.getMaxTime(), item);
			// A cutoff gets a second end bucket; addCutoff can add one later.
			if (item.hasCutoff()) {
				addEnd(item.getCutoff(), item);
			}
		}
	}

	public void setTime(int time) {
		prevTime = lastTime;
		lastTime = time;
	}

	public void addCutoff(TimelineItem item) {
		if (item.hasCutoff()) {
			addEnd(item.getCutoff(), item);
		}
	}

	public List<TimelineItem> queryStart(int time) {
		lastQueryMillis = System.currentTimeMillis();
		List<TimelineItem> items = new ArrayList<TimelineItem>();
		if (lastStartTime >= 0) {
			if (lastStartTime != time) {
				for (Map.Entry<Integer, List<TimelineItem>> entry : startIndex.subMap(Math.min(lastStartTime, time),
						Math.max(lastStartTime, time)).entrySet()) {
					items.addAll(entry.getValue());
					if (isOverBudget()) {
						throw new PathError();
					}
				}
			}
		}
		lastStartTime = time;
		return items;
	}

	public void remove(TimelineItem item) {
		removeFromIndexes(item);
		removeCutoff(item);
	}

	public void setStartTime(int time) {
		lastStartTime = time;
	}

	/**
	 * Finds buckets by the item's current min and max time, so these must match the values used
	 * when the item was added; emptied buckets stay in the maps.
	 */
	public void removeFromIndexes(TimelineItem item) {
		int max = item.getMaxTime();
		if (endIndex.containsKey(max)) {
			endIndex.get(max).remove(item);
		}
		int min = item.getMinTime();
		if (startIndex.containsKey(min)) {
			startIndex.get(min).remove(item);
		}
		if (pointerIndex.containsKey(min)) {
			pointerIndex.get(min).remove(item);
		}
	}

	public List<TimelineItem> queryPointers(int time) {
		List<TimelineItem> items = new ArrayList<TimelineItem>();
		if (lastPointerTime >= 0) {
			if (lastPointerTime != time) {
				for (Map.Entry<Integer, List<TimelineItem>> entry : pointerIndex.subMap(Math.min(lastPointerTime,
						time), Math.max(lastPointerTime, time)).entrySet()) {
					items.addAll(entry.getValue());
				}
			}
		}
		lastPointerTime = time;
		return items;
	}

	public void removeCutoff(TimelineItem item) {
		if (item.hasCutoff()) {
			int cutoff = item.getCutoff();
			if (endIndex.containsKey(cutoff)) {
				endIndex.get(cutoff).remove(item);
			}
		}
	}
}
