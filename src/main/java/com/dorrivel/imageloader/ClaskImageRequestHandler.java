package com.dorrivel.imageloader;

import com.d.a.aa;
import com.d.a.v;
import com.d.a.y;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.media.DocumentService;

public class ClaskImageRequestHandler extends aa {

	private DocumentService imageSource = null;

	@Override
	public boolean a(y data) {
		return "claskimage".equals(data.d.getScheme());
	}

	@Override
	public a_2 a(y data, int networkPolicy) {
		String uri = data.d.getPath();
		int bitmapId = Integer.parseInt(data.d.getQueryParameter("bitmapId"));
		if (imageSource == null) {
			ConfigHolder config = b.a.a.c.a().a(ConfigHolder.class);
			if (config != null) {
				imageSource = config.getConfig();
			}
		}
		if (imageSource != null) {
			return new a_2(imageSource.loadBitmap(uri, bitmapId),
					v.d.DISK);
		}
		return null;
	}
}
