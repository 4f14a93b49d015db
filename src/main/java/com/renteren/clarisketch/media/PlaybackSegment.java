/*
 * Describes one stretch of a recording on a playback timeline: its start and length in
 * milliseconds, the page and page offset it belongs to, and, when it has audio, the byte range of
 * a file that setSource hands to a MediaPlayer.
 */
package com.renteren.clarisketch.media;

import android.media.MediaPlayer;

import com.renteren.clarisketch.draw.Page;
import com.renteren.storage.HeaderView;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PlaybackSegment {


    private long byteOffset = -1;
    private long byteLength = 0;
    private int durationMs;
    private int startMs;
    private int pageOffset;
    private int pageId;


    /**
     * Builds a segment with a duration but no bytes: byteLength stays 0, so hasData is false and
     * no source is ever set from it.
     */
    public PlaybackSegment(int pageOffset, int startMs, int durationMs, Page page) {
        this.byteOffset = 0;
        this.durationMs = durationMs;
        this.pageOffset = pageOffset;
        this.startMs = startMs;
        this.pageId = page.getId();

    }

    public PlaybackSegment(int pageOffset, int startMs, HeaderView audio, Page page) {
        this.byteOffset = audio.getDataOffset();
        this.byteLength = audio.getLength();
        // The duration comes from the header's end time minus its start time, not from the byte
        // length.
        this.durationMs = audio.getEndTime() - audio.getStartTime();
        this.pageOffset = pageOffset;
        this.startMs = startMs;
        this.pageId = page.getId();

    }

    public void setSource(RandomAccessFile raf, MediaPlayer target) throws IOException {
        target.setDataSource(raf.getFD(),byteOffset,byteLength);
    }

    public boolean hasData() {
        return byteLength > 0;
    }

    public int getStartMs() {
        return startMs;
    }

    public int getPageOffset() {
        return pageOffset;
    }

    public int getDurationMs() {
        return durationMs;
    }

    public int getEndMs() {
        return startMs + durationMs;
    }

    public long getByteLength() {
        return byteLength;
    }

    public int getPageId() {
        return pageId;
    }
}
