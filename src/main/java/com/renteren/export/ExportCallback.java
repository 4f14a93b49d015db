/*
 * Receives finished export results, delivered as an ExportData value.
 */
package com.renteren.export;

public interface ExportCallback {

	public void onExported(ExportData data);
}
