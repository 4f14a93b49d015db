/*
 * Serves Picasso requests with the claskimage scheme by asking a DocumentService for a bitmap by
 * URI path and bitmapId query value; the service comes lazily from the sticky ConfigHolder on the
 * default EventBus.
 */
package com.dorrivel.imageloader;

import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.media.DocumentService;

public class ClaskImageRequestHandler extends RequestHandler {

	private DocumentService imageSource = null;

	@Override
	public boolean canHandleRequest(Request data) {
		return "claskimage".equals(data.uri.getScheme());
	}

	@Override
	public Result load(Request data, int networkPolicy) {
		String uri = data.uri.getPath();
		// A missing or non-numeric bitmapId makes parseInt throw NumberFormatException.
		int bitmapId = Integer.parseInt(data.uri.getQueryParameter("bitmapId"));
		if (imageSource == null) {
			ConfigHolder config = de.greenrobot.event.EventBus.getDefault().getStickyEvent(ConfigHolder.class);
			if (config != null) {
				imageSource = config.getConfig();
			}
		}
		if (imageSource != null) {
			return new Result(imageSource.loadBitmap(uri, bitmapId),
					Picasso.LoadedFrom.DISK);
		}
		// Stays null until a ConfigHolder is posted.
		return null;
	}
}
