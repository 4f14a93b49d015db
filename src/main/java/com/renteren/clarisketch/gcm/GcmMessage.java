/*
 * Holds one push message, built either from a push Bundle or from a JSON string, with toJson
 * producing the JSON form that the JSON constructor reads back, so a message can be stored and
 * restored. The two sources use different keys: the Bundle carries "message" and "msgid" as
 * strings, with URL-encoded text and title, while the JSON uses "text" and "id" with typed values.
 * Optional fields stay null when absent.
 */
package com.renteren.clarisketch.gcm;

import android.os.Bundle;

import com.renteren.language.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessage {

    private boolean notify;
    private String message;
    private String token;
    private String title;
    private String country;
    private String lang;
    private String url;
    private String sketch;
    private long messageId;

    public GcmMessage(Bundle data) throws UnsupportedEncodingException {
        // Unlike the title, the message key is decoded with no null check, so it is expected to be
        // present.
        this.message = URLDecoder.decode(data.getString("message"), "UTF-8");

        final String dataTitle = data.getString("title");
        if (dataTitle != null) {
            this.title = URLDecoder.decode(dataTitle, "UTF-8");
        }

        this.token = data.getString("token");
        // A missing or non-numeric msgid makes parseLong throw NumberFormatException, which
        // escapes the constructor.
        this.messageId = Long.parseLong(data.getString("msgid"));
        this.country = data.getString("country");
        this.lang = data.getString("lang");
        final String dataNotify = data.getString("notify");
        // Only the exact string "true" turns notification on, so "TRUE" or "1" give false.
        this.notify = !AppUtils.isBlank(dataNotify) && "true".equals(dataNotify);
        this.url = data.getString("url");
        this.sketch = data.getString("sketch");
    }

    /**
     * The id, notify, text and token keys are required, and getLong, getBoolean or getString throw
     * JSONException when one is absent.
     */
    public GcmMessage(String json) throws JSONException {
        final JSONObject map = new JSONObject(json);

        this.messageId = map.getLong("id");
        this.notify = map.getBoolean("notify");
        this.message = map.getString("text");
        this.token = map.getString("token");

        if (map.has("title")) {
            this.title = map.getString("title");
        }

        if (map.has("country")) {
            this.country = map.getString("country");
        }

        if (map.has("lang")) {
            this.lang = map.getString("lang");
        }

        if (map.has("url")) {
            this.url = map.getString("url");
        }

        if (map.has("sketch")) {
            this.sketch = map.getString("sketch");
        }
    }

    /**
     * Blank optional fields are left out, so a blank title written here reads back as null.
     */
    public String toJson() throws JSONException {
        final JSONObject map = new JSONObject();
        map.put("id", this.messageId);
        map.put("text", this.message);
        map.put("notify", this.notify);
        map.put("token", this.token);

        if (!AppUtils.isBlank(this.title)) {
            map.put("title", this.title);
        }

        if (!AppUtils.isBlank(this.country)) {
            map.put("country", this.country);
        }

        if (!AppUtils.isBlank(this.lang)) {
            map.put("lang", this.lang);
        }

        if (!AppUtils.isBlank(this.url)) {
            map.put("url", this.url);
        }

        if (!AppUtils.isBlank(this.sketch)) {
            map.put("sketch", this.sketch);
        }

        return map.toString();
    }

    public long getMessageId() {
        return this.messageId;
    }

    public String getSketch() {
        return this.sketch;
    }

    public String getMessage() {
        return this.message;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isNotify() {
        return this.notify;
    }

    public String getToken() {
        return this.token;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasTitle() {
        return !AppUtils.isBlank(this.title);
    }

    public boolean hasSketch() {
        return !AppUtils.isBlank(this.sketch);
    }

}
