/*
 * Serves Picasso requests with the claskthumb scheme by returning the DocumentService thumbnail
 * for the URI path, marked as loaded from disk; the service is taken from the sticky ConfigHolder
 * on the default EventBus and kept for later calls.
 */
package com.dorrivel.imageloader;

import android.util.Log;

import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.media.DocumentService;

import java.io.IOException;

public class ClaskThumbRequestHandler extends RequestHandler {

	private DocumentService imageSource = null;

	@Override
	public boolean canHandleRequest(Request data) {
		return "claskthumb".equals(data.uri.getScheme());
	}

	@Override
	public Result load(Request uriData, int networkPolicy) throws IOException {
		// Records which thread Picasso runs this load on.
		Log.d("clarisketch", String.format("[ClaskThumbRequestHandler] thread: %d", android.os.Process.myTid()));
		String uri = uriData.uri.getPath();
		if (imageSource == null) {
			ConfigHolder config = de.greenrobot.event.EventBus.getDefault().getStickyEvent(ConfigHolder.class);
			if (config != null) {
				imageSource = config.getConfig();
			}
		}

		// Without a posted ConfigHolder this returns null, and the next load retries the lookup.
		if (imageSource != null) {
			return new Result(imageSource.getThumbnail(uri),
					Picasso.LoadedFrom.DISK);
		}
		return null;
	}
}
