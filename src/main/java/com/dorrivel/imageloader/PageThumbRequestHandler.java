package com.dorrivel.imageloader;

import android.graphics.Bitmap;
import android.util.Log;

import com.d.a.aa;
import com.d.a.v;
import com.d.a.y;
import com.renteren.clarisketch.model.ScopedResult;
import com.renteren.clarisketch.media.DocumentService;

public class PageThumbRequestHandler extends aa {

	private DocumentService imageSource = null;

	@Override
	public boolean a(y data) {
		return "pagethumb".equals(data.d.getScheme());
	}

	@Override
	public a_2 a(y data, int networkPolicy) {
		data.d.getPath();
		int pageId = Integer.parseInt(data.d.getQueryParameter("pageId"));
		Log.d("PageSort", String.format("load() called: Uri: %s", data.d.toString()));

        PageThumbResult result = new PageThumbResult();
        b.a.a.c.a().e(new ScopedResult(pageId, result));
        return new a_2(result.bitmap, v.d.DISK);
	}

    // Receives the page thumbnail from the posted request
    public class PageThumbResult {
        public Bitmap bitmap;
    }
}
