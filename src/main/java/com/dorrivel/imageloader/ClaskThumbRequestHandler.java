package com.dorrivel.imageloader;

import android.util.Log;

import com.d.a.aa;
import com.d.a.v;
import com.d.a.y;
import com.renteren.clarisketch.model.ConfigHolder;
import com.renteren.clarisketch.media.DocumentService;

import java.io.IOException;

public class ClaskThumbRequestHandler extends aa {

	private DocumentService imageSource = null;

	@Override
	public boolean a(y data) {
		return "claskthumb".equals(data.d.getScheme());
	}

	@Override
	public a_2 a(y uriData, int networkPolicy) throws IOException {
		Log.d("clarisketch", String.format("[ClaskThumbRequestHandler] thread: %d", android.os.Process.myTid()));
		String uri = uriData.d.getPath();
		if (imageSource == null) {
			ConfigHolder config = b.a.a.c.a().a(ConfigHolder.class);
			if (config != null) {
				imageSource = config.getConfig();
			}
		}

		if (imageSource != null) {
			return new a_2(imageSource.getThumbnail(uri),
					v.d.DISK);
		}
		return null;
	}
}
