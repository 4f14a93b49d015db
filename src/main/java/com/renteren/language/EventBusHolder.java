/*
 * A process-wide singleton that wraps the default greenrobot EventBus and keeps pen settings for
 * each palette in the app's default SharedPreferences, under "pen_" plus the palette id. A lookup
 * uses the stored value first, then an in-memory default set by setDefaultPenSettings, then a
 * computed pen. The store methods read the current pen, change one part and save it back, all
 * under the same lock.
 */
package com.renteren.language;

import android.content.SharedPreferences;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.draw.DrawingController;

import de.greenrobot.event.EventBus;

public class EventBusHolder {
    private static EventBusHolder instance;
    private String selectedPaletteId;
    private final java.util.Map<String, String> defaults = new java.util.HashMap<>();

    public static synchronized EventBusHolder getInstance() {
        if (instance == null) instance = new EventBusHolder();
        return instance;
    }

    /**
     * Skips a subscriber that is already registered, so calling this twice registers it only once.
     */
    public void register(Object subscriber) { if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber); }
    public void unregister(Object subscriber) { EventBus.getDefault().unregister(subscriber); }

    public synchronized PenSettings getPenSettings(String paletteId) {
        String stored = prefs().getString("pen_" + paletteId, defaults.get(paletteId));
        if (stored != null) return PenSettings.parse(stored);
        // Ids starting with "b" get the highlight color, a 10pt width and the background layer;
        // all other ids get the default color, 1pt and the foreground.
        boolean back = paletteId.startsWith("b");
        int color = (back ? DrawingController.createHighlightPaint() : DrawingController.createDefaultPaint()).getColor();
        // %08X writes the color as AARRGGBB, e.g. opaque black as "#FF000000", which
        // PenSettings.parse reads back.
        return PenSettings.parse(String.format("#%08X,%s,%s", color, back ? "10pt" : "1pt", back ? "b" : "f"));
    }

    /** A palette slot's own pen, from its layout, until the user changes it. */
    public synchronized void setDefaultPenSettings(String paletteId, PenSettings settings) {
        // Kept in memory only, and used only while no pen is stored for that id.
        defaults.put(paletteId, settings.toString());
    }

    private void save(String paletteId, PenSettings settings) {
        // apply() writes the file in the background, but the in-memory preference value changes at
        // once, so the next getPenSettings sees it.
        prefs().edit().putString("pen_" + paletteId, settings.toString()).apply();
    }

    public synchronized void storeColor(String paletteId, int color) {
        PenSettings s = getPenSettings(paletteId);
        // Keeps the stored alpha and takes only RGB from the argument, e.g. stored 0x80FF0000 with
        // 0xFF00FF00 gives 0x8000FF00.
        s.color = (color & 0x00FFFFFF) | (s.color & 0xFF000000);
        save(paletteId, s);
    }

    public synchronized void storeAlpha(String paletteId, float alpha) {
        PenSettings s = getPenSettings(paletteId);
        // Maps 0..1 onto the top byte, e.g. 0.5 gives 127.5, which rounds to 128, or 0x80.
        s.color = (s.color & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
        save(paletteId, s);
    }

    public synchronized void updateStrokeWidth(String paletteId, float width) {
        PenSettings s = getPenSettings(paletteId);
        s.width = width;
        save(paletteId, s);
    }

    /**
     * Unlike the pen methods, these two are not synchronized.
     */
    public void selectPalette(String paletteId) { selectedPaletteId = paletteId; }
    public String getSelectedPaletteId() { return selectedPaletteId; }

    private SharedPreferences prefs() { return ClarisketchApplication.getDefaultPreferences(); }
}
