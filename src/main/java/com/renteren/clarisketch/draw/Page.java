/*
 * Holds one page's ordered layers, an optional background layer, an id and a duration, and
 * converts them to and from cached Group data. A page built from data is filled in two steps: the
 * constructor builds a layer for each section, then load has every layer and the background create
 * their items with the given paints and timeline. toBuilder writes the layers back as sections in
 * list order, along with bounds taken from a rectangle.
 */
package com.renteren.clarisketch.draw;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.renteren.cache.SketchProto.Cache.Bounds;
import com.renteren.cache.SketchProto.Cache.Group;
import com.renteren.cache.SketchProto.Cache.Section;
import com.renteren.language.AppConstants;
import com.renteren.language.AppUtils;

import java.util.ArrayList;

public class Page {
	private ArrayList<SketchLayer> layers = new ArrayList<SketchLayer>();
	/**
	 * Array copy of the layers, filled only by the data constructor and only when there are
	 * sections; load uses it just to check that the page has something to load.
	 */
	private SketchLayer[] items;
	private int id;
	private int duration;
	private SketchLayer background;

	public Page(int id) {
		this.id = id;
	}

	public Page(Group data) {
		for (Section section : data.getSectionsList()) {
			layers.add(new SketchLayer(section));
		}
		// With no sections, items stays null.
		if (layers.size() > 0) {
			items = new SketchLayer[layers.size()];
			layers.toArray(items);
		}
		if (data.hasBackground()) {
			background = new SketchLayer(data.getBackground());
		}
		id = data.getId();
		duration = data.getDuration();
	}

	/**
	 * Bounds are copied field by field from the rectangle, and sections are added in layer order.
	 * The builder is returned unbuilt, so the caller can still change it.
	 */
	public Group.GroupBuilder toBuilder(Rect bounds) {
		Group.GroupBuilder group = Group.newBuilder();
		Bounds.BoundsBuilder bbuilder = Bounds.newBuilder();
		bbuilder.setLeft(bounds.left);
		bbuilder.setTop(bounds.top);
		bbuilder.setRight(bounds.right);
		bbuilder.setBottom(bounds.bottom);
		group.setBounds(bbuilder.build());
		for (SketchLayer layer : layers) {
			group.addSection(layer.toData());
		}
		if (background != null) {
			group.setBackground(background.toData());
		}
		group.setId(id);
		group.setDuration(duration);
		return group;
	}

	public ArrayList<SketchLayer> getLayers() {
		return layers;
	}

	public void setDuration(int duration) {
		this.duration = duration;
		Log.d("clarisketch", String.format("[Page] id:%d, setDuration(%d)", getId(), duration));
	}

	public void load(Paint penPaint, Paint backgroundPaint, Timeline timeline) {
		// A page created by id with no background skips loading even if layers were added later,
		// because only the data constructor sets items.
		if (items != null || background != null) {
			long start = System.currentTimeMillis();
			for (SketchLayer layer : layers) {
				layer.loadItems(penPaint, backgroundPaint, timeline, id);
			}
			if (background != null) {
				background.loadItems(penPaint, backgroundPaint, timeline, id);
			}
			AppUtils.logElapsedTime(start, "loadPage", 100);
		}
	}

	public void addLayer(SketchLayer layer) {
		layers.add(layer);
	}

	public void describe(StringBuilder sb) {
		sb.append(String.format("[id:%d,grs:%d ", getId(), layers.size()));
		int i = 0;
		for (SketchLayer group : layers) {
			group.appendCounts(sb);
			// A comma goes after every entry but the last; with 3 layers, indexes 0 and 1 get one
			// and index 2 does not.
			if (i++ < layers.size() - 1) {
				sb.append(",");
			}
		}
		sb.append("] ");
	}

	public void setLayers(ArrayList<SketchLayer> layers) {
		// Replaces the list reference; items is left unchanged.
		this.layers = layers;
	}

	public int getEndTime() {
		// The end time is the duration plus the fixed END_MARGIN.
		return duration + AppConstants.END_MARGIN;
	}

	public void removeLayer(SketchLayer group) {
		layers.remove(group);
	}

	public int getDuration() {
		return duration;
	}

	public void setBackground(SketchLayer group) {
		background = group;
	}

	public int getId() {
		return id;
	}

	public SketchLayer getBackground() {
		return background;
	}

	public boolean hasBackground() {
		return background != null;
	}
}
