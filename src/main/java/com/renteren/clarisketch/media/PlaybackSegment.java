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
    private int pageIndex;
    private int sampleRate;


    public PlaybackSegment(int pageIndex, int startMs, int durationMs, Page timeline) {
        this.byteOffset = 0;
        this.durationMs = durationMs;
        this.pageIndex = pageIndex;
        this.startMs = startMs;
        this.sampleRate = timeline.getId();

    }

    public PlaybackSegment(int pageIndex, int startMs, HeaderView store, Page timeline) {
        this.byteOffset = store.getTimestamp();
        this.byteLength = store.getLastAccess();
        this.durationMs = store.getPageCount() - store.getFlags();
        this.pageIndex = pageIndex;
        this.startMs = startMs;
        this.sampleRate = timeline.getId();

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

    public int getPageIndex() {
        return pageIndex;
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

    public int getSampleRate() {
        return sampleRate;
    }
}
