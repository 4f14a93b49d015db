/*
 * Serves Picasso requests whose URI scheme is pagethumb. It parses the pageId query parameter,
 * posts a PageThumbRequest carrying an empty PageThumbResult on the default EventBus, and returns
 * that result's bitmap.
 */
package com.dorrivel.imageloader;

import android.util.Log;

import com.squareup.picasso.RequestHandler;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.renteren.clarisketch.model.PageThumbRequest;
import com.renteren.clarisketch.media.DocumentService;

public class PageThumbRequestHandler extends RequestHandler {

	private DocumentService imageSource = null;

	@Override
	public boolean canHandleRequest(Request data) {
		return "pagethumb".equals(data.uri.getScheme());
	}

	@Override
	public Result load(Request data, int networkPolicy) {
		// Integer.parseInt throws NumberFormatException when pageId is absent or not a number, so
		// every pagethumb URI must carry it.
		int pageId = Integer.parseInt(data.uri.getQueryParameter("pageId"));
		Log.d("PageSort", String.format("load() called: Uri: %s", data.uri.toString()));

        PageThumbResult result = new PageThumbResult();
        de.greenrobot.event.EventBus.getDefault().post(new PageThumbRequest(pageId, result));
        // The bitmap is read as soon as post returns, so it is set only if a subscriber fills the
        // result during that call.
        return new Result(result.bitmap, Picasso.LoadedFrom.DISK);
	}
}
