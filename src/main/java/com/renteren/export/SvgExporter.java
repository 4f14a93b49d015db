/*
 * Turns a sketch cache into an SVG document on a background thread and hands the result to a
 * callback on the main thread. export starts a new SvgTask for each job. doInBackground calls
 * render, which picks a builder by the job's format, and onPostExecute passes the resulting
 * ExportData to the callback. For SVG, buildSvg writes a header sized from the job bounds, then
 * calls appendLayer for every top-level section and every grouped section. Each layer writes its
 * paths through appendPath and appendPathData, with the job's matrix applied to every curve.
 */
package com.renteren.export;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.AsyncTask;

import com.renteren.curve.BezierPath;
import com.renteren.curve.CubicBezier;
import com.renteren.export.ExportData.ExportFormat;
import com.renteren.cache.SketchProto.Cache;

import java.util.ArrayList;
import java.util.Locale;

public class SvgExporter {

	/**
	 * Carries one export request. content must be a Cache when format is Svg, because buildSvg
	 * casts it. bounds supplies only the width and height of the SVG canvas.
	 */
	public class ExportJob {

		public Object content;
		public Matrix matrix;
		public Rect bounds;
		public ExportFormat format;

		public ExportJob(Object content, Matrix matrix, Rect bounds, ExportFormat format) {
			this.content = content;
			this.matrix = matrix;
			this.bounds = bounds;
			this.format = format;
		}
	}

	private ExportCallback callback;

	public SvgExporter(ExportCallback callback) {
		this.callback = callback;
	}

	/**
	 * Each call runs a fresh task, because an AsyncTask instance can be executed only once; the
	 * callback fires later on the main thread.
	 */
	public void export(ExportJob request) {
		new SvgTask().execute(request);
	}

	private class SvgTask extends AsyncTask<ExportJob, Object, ExportData>{

		private Object prepareRequest(ExportJob request) {

			return null;
		}

		/**
		 * Wraps one section in its own group, with a nested group for the background pages
		 * followed by one for the foreground pages. Each nested group is written only when the
		 * count it checks is above zero.
		 */
		private void appendLayer(Cache.Section section, StringBuilder builder, Matrix matrix) {
			builder.append("<g>\n");

			// the background goes first, so the foreground is painted over it as on the screen
			if (section.getItemsCount() > 0) {
				builder.append("<g>\n");
				for (Cache.Page page : section.getBackgroundList()) {
					appendPath(page, builder, true, matrix);
				}
				builder.append("</g>\n");
			}

			if (section.getSectionListCount() > 0) {
				builder.append("<g>\n");
				for (Cache.Page page : section.getForegroundList()) {
					appendPath(page, builder, false, matrix);
				}
				builder.append("</g>\n");
			}

			builder.append("</g>\n");
		}

		/**
		 * Writes one self-closing path element: stroke attributes only when the page has them,
		 * fill always none, and the d attribute only when decoding yields at least one segment.
		 * Example: color 0x80FF0000 gives stroke #ff0000 with stroke-opacity 128/255, printed as
		 * 0.501961.
		 */
		private void appendPath(Cache.Page page, StringBuilder builder, boolean renderFill, Matrix matrix) {
			builder.append("<path");

			if (page.hasColor()) {
				int color = page.getColor();
				float opacity = (float) Color.alpha(color) / 255f;
				builder.append(String.format(Locale.ENGLISH, " stroke=\"#%02x%02x%02x\" stroke-opacity=\"%f\" stroke-linecap=\"round\" stroke-linejoin=\"round\"", Color.red(color), Color.green(color), Color.blue(color), opacity));
			}

			if (page.hasStrokeWidth()) {
				builder.append(String.format(Locale.ENGLISH, " stroke-width=\"%.3f\"", page.getStrokeWidth()));
			}

			if (page.hasFillColor()) {
				throw new Error();
			} else {
				builder.append(" fill=\"none\"");

				ArrayList<CubicBezier> segments = BezierPath.decodeSegments(page);
				if (segments != null && segments.size() > 0) {
					appendPathData(segments, builder, matrix);
				}
			}

			builder.append(" />\n");
		}

		/**
		 * Emits one moveto at the first segment's start, then one cubic command per segment. Each
		 * curve continues from the previous curve's end, so no segment after the first has its own
		 * start written.
		 */
		private void appendPathData(ArrayList<CubicBezier> segments, StringBuilder builder, Matrix matrix) {
			builder.append(" d=\"");

			for (CubicBezier seg : segments) {
				// transform changes the segment in place, so the moveto below already uses output
				// coordinates.
				seg.transform(matrix);

				// An identity test against the first element decides whether to write the moveto;
				// it is written once per path.
				if (seg == segments.get(0))
					builder.append(String.format(Locale.ENGLISH, "M%.3f %.3f", seg.startX, seg.startY));

				builder.append(String.format(Locale.ENGLISH, "C%.2f %.2f %.2f %.2f %.2f %.2f", seg.control1X, seg.control1Y, seg.control2X, seg.control2Y, seg.endX, seg.endY));
			}

			builder.append("\"");
		}

		/**
		 * Paints the top-level sections first and then the sections of each group in list order;
		 * in SVG, later elements draw over earlier ones.
		 */
		private String buildSvg(ExportJob request) {
			Cache cache = (Cache) request.content;
			Matrix matrix = request.matrix;

			StringBuilder builder = new StringBuilder();

			builder.append("<?xml version=\"1.0\" standalone=\"no\"?>\n");
			builder.append(String.format("<svg xmlns=\"http://www.w3.org/2000/svg\" version=\"1.1\" width=\"%dpx\" height=\"%dpx\">\n<g>\n", request.bounds.width(), request.bounds.height()));

			for (Cache.Section section : cache.getSectionsList()) {
				appendLayer(section, builder, matrix);
			}
			for (Cache.Group group : cache.getGroupsList())
				for (Cache.Section section : group.getSectionsList())
					appendLayer(section, builder, matrix);

			builder.append("</g>\n</svg>\n");

			return builder.toString();
		}

		/**
		 * Returns the ExportData for the first job whose format is Svg or HtmlMail and ignores any
		 * jobs after it. Jobs with other formats are skipped, and null is returned when no job
		 * matches.
		 */
		protected ExportData render(ExportJob... requests) {
			ExportData result = null;

			for (ExportJob request : requests) {
				switch (request.format) {
					case Svg:
						result = new ExportData(request.format, buildSvg(request));
						break;

					case HtmlMail:
						result = new ExportData(request.format, prepareRequest(request));
						break;
				}

				if (result != null)
					break;
			}

			return result;
		}

		protected void deliver(ExportData data) {
			callback.onExported(data);
		}

		@Override
		protected ExportData doInBackground(ExportJob... args) {
			return render(args);
		}

		@Override
		protected void onPostExecute(ExportData data) {
			deliver(data);
		}

	}
}
