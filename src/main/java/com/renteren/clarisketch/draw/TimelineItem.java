/*
 * Contract for the timed items PathIndex stores: id, start and end, min and max times, and an
 * optional cutoff.
 */
package com.renteren.clarisketch.draw;

public interface TimelineItem {

	public int getId();

	public int getStartTime();

	public int getEndTime();

	public int getMinTime();

	public int getMaxTime();

	public int getCutoff();

	public boolean hasCutoff();
}
