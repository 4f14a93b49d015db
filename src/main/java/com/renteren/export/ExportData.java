/*
 * Pairs an export payload with its format tag and turns it into UTF-8 bytes and a MIME type.
 */
package com.renteren.export;

import java.io.UnsupportedEncodingException;

public class ExportData {

	public enum ExportFormat {
		Unknown,
		Svg,
		Jpeg,
		Png,
		HtmlMail,
	}

	public Object data;
	public ExportFormat format = ExportFormat.Unknown;

	public ExportData(ExportFormat format, Object data) {
		this.data = data;
		this.format = format;
	}

	public byte[] toBytes() {
		byte[] bytes = null;
		try {
			switch (format) {
				case Svg:
				case HtmlMail:
					// Svg and HtmlMail payloads must be Strings, or this cast throws
					// ClassCastException.
					bytes = ((String) data).getBytes("UTF-8");
					break;

				default:
					bytes = data.toString().getBytes("UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			// The failure is only printed, so the method then returns null.
			e.printStackTrace();
		}

		return bytes;
	}

	public String getMimeType() {
		String mime;
		switch (format) {
			case Svg:
				mime = "image/svg+xml";
				break;

			default:
				mime = "text/html";
		}

		return mime;
	}
}
