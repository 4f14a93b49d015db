/*
 * Keeps PlaybackSegment objects on one timeline and drives a MediaPlayer through them, reading
 * each segment's byte range from the file at path. play looks up the segment covering a position
 * through findSegment, which also sets the shared seekOffset and currentSegment fields that the
 * getters report. Progress is not read from the player: play stores the wall-clock start time and
 * position, and getPositionMs and isFinished work out the position from elapsed time, capped at
 * the segment end.
 */
package com.renteren.clarisketch.media;

import android.media.MediaPlayer;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class Playlist {


    private String path;
    private ArrayList<PlaybackSegment> segments = new ArrayList<PlaybackSegment>();
    /**
     * Null means play from the segment start; otherwise it holds how many milliseconds into
     * currentSegment the requested position lies.
     */
    private Integer seekOffset = null;



    private int totalMs;
    private long playStartTimeMs;
    private int playStartPositionMs;
    private int segmentEndMs;
    private PlaybackSegment currentSegment;

    public Playlist(String path) {
        this.path = path;
        totalMs = 0;
    }

    /**
     * Takes the first segment in list order whose start-inclusive, end-exclusive range holds
     * positionMs. If 100 ms or less would remain after the seek, it moves to the next segment from
     * its start, or to the first one when wrapAround is set. Example: a segment from 0 to 1000 and
     * position 950 leave 50 ms, so the next segment is chosen. When nothing matches, or the last
     * segment is too short and wrapAround is off, both fields are cleared.
     */
    private PlaybackSegment findSegment(int positionMs, boolean firstPass, boolean wrapAround) {
        synchronized (segments) {
            for (int i = 0; i < segments.size(); i++) {
                PlaybackSegment segment = segments.get(i);
                if (segment.getStartMs() <= positionMs && positionMs < segment.getEndMs()) {
                    seekOffset = firstPass && positionMs > segment.getStartMs() ? (positionMs - segment.getStartMs()) : null;
                    if (seekOffset == null || segment.getDurationMs() - seekOffset > 100) {
                        currentSegment = segment;
                    } else if (i < segments.size() - 1) {
                        seekOffset = null;
                        currentSegment = segment = segments.get(i + 1);
                    } else if (wrapAround) {
                        seekOffset = null;
                        currentSegment = segment = segments.get(0);
                    } else {
                        break;
                    }
                    return segment;
                }
            }
        }
        seekOffset = null;
        currentSegment = null;
        return null;
    }

    public PlaybackSegment play(MediaPlayer player, int positionMs, boolean wrapAround) {
        // Read before findSegment overwrites currentSegment, so the two can be compared below.
        PlaybackSegment previous = currentSegment;
        PlaybackSegment segment = findSegment(positionMs, true, wrapAround);
        if (segment == null) {
            // A position past every segment restarts from 0, with firstPass false so no seekOffset
            // is set.
            if (wrapAround) {
                positionMs = 0;
                previous = null;
                segment = findSegment(positionMs, false, wrapAround);
            }
            if (segment == null) {
                return null;
            }
        }
        if (seekOffset == null) {
            // the segment plays from its start, also when findSegment moved on to the next or the first one
            positionMs = segment.getStartMs();
        }
        playStartTimeMs = System.currentTimeMillis();
        playStartPositionMs = positionMs;
        segmentEndMs = segment.getEndMs();

        // For the same segment the loaded source is kept and only seeked within it.
        if (previous != null && previous == segment) {
            if (segment.hasData()) {
                player.seekTo(positionMs - segment.getStartMs());
            }
        } else {
            // For a silent segment the player stays reset and only the wall clock moves on.
            player.reset();
            if (segment.hasData()) {
                RandomAccessFile raf;
                try {

                    raf = new RandomAccessFile(path,"r");

                    try {
                        segment.setSource(raf, player);
                        player.prepareAsync();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }finally
                        {
                            try {
                                // The file is closed once the source is set or setting it has
                                // failed; errors are only printed and the segment is still
                                // returned.
                                raf.close();
                            } catch (IOException e) {
                            }
                        }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

            }
        }
        Log.d("clarisketch", "DocPlayer: Playing started.");
        return segment;
    }

    public void addSegment(PlaybackSegment segment) {
        // Zero-length segments are dropped; totalMs is the sum of durations, not the last end
        // time.
        if (segment.getDurationMs() > 0) {
            synchronized (segments) {
                segments.add(segment);
                totalMs += segment.getDurationMs();
            }
        }
    }

    public boolean hasContent() {
        return totalMs > 0;
    }

    public int getTotalMs() {
        return totalMs;
    }

    public Integer getSeekOffset() {
        return seekOffset;
    }

    public void clearSeekOffset() {
        seekOffset = null;
    }

    public int getSegmentStartMs() {
        return currentSegment != null ? currentSegment.getStartMs() : 0;
    }

    public int getPositionMs() {
        int positionMs = (int) (System.currentTimeMillis() - playStartTimeMs);
        // Example: playing from 2000 ms in a segment ending at 5000, 1500 ms later gives 3500, and
        // from 3000 ms on it stays at 5000, so isFinished turns true.
        return Math.min(segmentEndMs, playStartPositionMs + positionMs);
    }

    public int getSegmentPageId() {
        return currentSegment != null ? currentSegment.getPageId() : 0;
    }

    public int getSegmentPageOffset() {
        return currentSegment != null ? currentSegment.getPageOffset() : 0;
    }

    public boolean isFinished() {
        return getPositionMs() >= segmentEndMs;
    }
}
