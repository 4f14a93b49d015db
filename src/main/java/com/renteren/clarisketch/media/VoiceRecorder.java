/*
 * Records microphone audio on its own thread into a ChunkWriter while stretching a Page's duration
 * to match. run repeats recordAudio, which reads 16-bit mono PCM, takes each buffer's mean
 * absolute amplitude and compares the sum of the last three with a threshold: a quiet buffer is
 * held back as lead-in, a loud one starts writing, and a long quiet spell ends the speech. Silence
 * queued by addPendingSilence is written as gaps so the audio keeps pace with the timeline.
 * startZeroAdjust runs the same loop as a five-second calibration of zeroLevel; pause, start and
 * stop steer the thread through pauseLock and the stopped flag.
 */
package com.renteren.clarisketch.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.renteren.clarisketch.draw.Page;
import com.renteren.clarisketch.model.IntStore;
import com.renteren.clarisketch.model.StyleSettings;
import com.renteren.language.AppUtils;
import com.renteren.language.StatusListener;

import java.nio.ByteBuffer;
import de.greenrobot.event.EventBus;

public class VoiceRecorder implements Runnable {
    private static int shortLimitMs = 120000; // 2min
    private static int longLimitMs = 3600000; // 1h
    /**
     * Static, so all instances share it; recordAudio picks one of the two limits at each session
     * start.
     */
    private static int maxLimitMs = shortLimitMs;
    private ChunkWriter sink;
    private Page timeline;
    private StatusListener listener;
    private Thread thread;
    private int sampleRate = 8000;
    private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private boolean recording = false;
    private int level = 0;
    /**
     * Two bytes per mono sample; start recomputes it with integer division, so 44100 Hz gives 88.
     */
    private int bytesPerMs = 8000 * 2 / 1000 * 1;
    private int zeroWindowMs= 350;
    private float zeroFactor = 0f;
    private int zeroLevel = 0;
    private final int zeroTimeoutMs = 5000;
    private long zeroUntilMs;
    private boolean zeroAdjusting;
    /**
     * While true the loudness sum stays 0, so every buffer counts as quiet.
     */
    private boolean speaking = false;
    private long totalBytesRead;
    private Object silenceLock = new Object();
    /**
     * Milliseconds still to be written as silence; silenceLock guards it because addPendingSilence
     * and the recording loop both change it.
     */
    private int pendingSilenceMs = 0;
    private Object pauseLock = new Object();
    private Object bufferLock = new Object();
    private boolean paused = false;
    private boolean stopped = false;
    private String tag;
    private long startedAtMs;

    public VoiceRecorder (String tag)
    {
        this.tag = tag;
    }

    public static int getMaxLimitMs() {
        return maxLimitMs;
    }

    /**
     * Moves level and the page duration forward by the gap, has the sink write that much silence
     * and posts the page id in an IntStore.
     */
    private void appendSilence(int alignAppendMs) {
        level += alignAppendMs;
        timeline.setDuration(level);
        sink.appendSilence(alignAppendMs);
        EventBus.getDefault().post(new IntStore(timeline.getId()));
    }

    private void markPaused() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    private void markResumed() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Runs one session until stopped or paused. With a sink set, level resumes from the page
     * duration, so a later session appends; at the end the buffered bytes go to the sink and
     * finish gets the final level.
     */
    private synchronized void recordAudio() {
        maxLimitMs = AppUtils.getAccount().isLoggedInAndValid() ? longLimitMs : shortLimitMs;
        if (sink != null) {
            level = timeline.getDuration();
        }
        recording = true;
        speaking = level >= getMaxLimitMs();
        totalBytesRead = 0;

        int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                channelConfig, this.audioFormat);

        AudioRecord record
                = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                channelConfig, this.audioFormat, bufferSize);

        // If the recorder did not initialize, stopped ends run's loop too, and the sink is still
        // finished with the unchanged level.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            stopped = true;
            record.release();
            recording = false;
            if (sink != null) {
                sink.finish(level);
            }
            return;
        }
        record.startRecording();

        byte[] buffer = new byte[bufferSize];
        byte[] pending = new byte[bufferSize];

        float[] report = new float[3];
        int index = 0;
        boolean voicing = false;
        float skip = 0f;
        int pendingRead = 0;
        int unvoiced = 0;
        // one minute of 16-bit mono audio at 44.1 kHz
        ByteBuffer sinkBuffer = ByteBuffer.allocate(5292000);
        long lastWriteAt = System.currentTimeMillis();
        Log.d("clarisketch", String.format("[bytes] bufferSizeInBytes: %d = %X",
                bufferSize, bufferSize));
        while (!stopped) {
            int numBytesRead = record.read(buffer, 0, buffer.length);
            // A failed read ends the session when paused; outside calibration it is retried, while
            // calibration goes on with zero bytes so its deadline is still checked.
            if (numBytesRead <= 0) {
                synchronized (pauseLock) {
                    if (paused) {
                        break;
                    }
                }
                if (!zeroAdjusting) {
                    continue;
                }
                numBytesRead = 0;
            }
            totalBytesRead += numBytesRead;
            // During the first zeroWindowMs of a session the sum stays 0 while the input settles.
            int currentMs = (int) Math.floor(totalBytesRead / (float) bytesPerMs);
            boolean stabilizing = currentMs < zeroWindowMs;
            float count = 0;


            int levl = Math.min(bufferSize - 1, numBytesRead);
            for (int i = 0; i < levl; i += 2) {
                // Rebuilds a little-endian signed sample; dividing each absolute value by the
                // sample count makes count the buffer's mean absolute amplitude.
                int tmpCnt = ((short) ((buffer[i] & 0xFF) | buffer[i + 1] << 8));
                count = count + (numBytesRead > 0 ? Math.abs(tmpCnt) / (numBytesRead / 2f) : 0);
            }

            report[index % 3] = count;
            float avrgCntForStableData = 0f;
            if (!speaking && !stabilizing) {

                for (int i = 0; i < 3; i++) {
                    avrgCntForStableData += report[i];
                }
            }

            if (voicing)
                reportStatus(String.format("Recording... [%d]", level));
            else
                reportStatus(String.format("Listening... [%d]", level));
            if (zeroAdjusting) {
                int elpsMs = (int) (zeroUntilMs - System.currentTimeMillis());

                if (zeroUntilMs > System.currentTimeMillis()) {
                    // Calibration only raises zeroLevel, to the highest sum seen, and posts
                    // progress with the milliseconds left.
                    if (avrgCntForStableData > zeroLevel) {
                        zeroLevel = (int)avrgCntForStableData;
                        Log.i("clarisketch", String.format("Zero adjusted to: %d", zeroLevel));
                    }

                    EventBus.getDefault().post(new StyleSettings(avrgCntForStableData, zeroLevel, elpsMs));
                    index++;
                    continue;

                } else {
                    synchronized (pauseLock) {
                        paused = true;
                    }
                    EventBus.getDefault().post(new StyleSettings(zeroLevel, tag));
                }
            } else {

                EventBus.getDefault().post(new StyleSettings(speaking, voicing, avrgCntForStableData, zeroLevel, level));


                // Quiet before speech: the buffer replaces the held lead-in instead of being
                // written, and queued silence is written now.
                if (avrgCntForStableData >= 0f && avrgCntForStableData <= getThreshold() && !voicing) {
                    unvoiced = 0;
                    index++;
                    synchronized (pauseLock) {
                        if (paused) {
                            break;
                        }
                    }
                    System.arraycopy(buffer, 0, pending, 0, numBytesRead);
                    flushPendingSilence();
                    pendingRead = numBytesRead;
                    continue;
                } else if ((avrgCntForStableData > getThreshold()) && !voicing) {
                    // Sound starts: the held lead-in is written first and its length comes off the
                    // queued silence. Example at 16 bytes per ms: 400 ms queued and a 1280-byte
                    // lead-in of 80 ms leave 320 ms of silence.
                    int alignAppendMs = 0;
                    synchronized (silenceLock) {
                        if (pendingSilenceMs > 0) {
                            alignAppendMs = pendingSilenceMs;
                            pendingSilenceMs = 0;
                        }
                    }
                    if (pendingRead > 0) {
                        if (sinkBuffer.remaining() < pendingRead) {
                            sink.writeBuffer(sinkBuffer);
                            lastWriteAt = System.currentTimeMillis();
                        }
                        sinkBuffer.put(pending, 0, pendingRead);
                        if (alignAppendMs > 0) {
                            int prevRecMs = (int) Math.floor(pendingRead / (float) bytesPerMs);
                            Log.d("clarisketch", String.format("VoiceRecorder calculated prevRecMs=%d ms. Substracting from alignAppendMs (%d), result: (%d)", prevRecMs, alignAppendMs, alignAppendMs - prevRecMs));
                            alignAppendMs -= prevRecMs;
                        }
                    }
                    if (alignAppendMs > 0) {
                        appendSilence(alignAppendMs);
                        Log.d("clarisketch", String.format("VoiceRecorder appending silence %d ms.", alignAppendMs));
                    }
                    voicing = true;
                }
                // Quiet during speech adds whole milliseconds to unvoiced; past 500, speech ends
                // and the next quiet buffer is held again. Example: 640-byte reads at 16 bytes per
                // ms add 40 each, so the thirteenth ends it.
                if ((avrgCntForStableData >= 0f && avrgCntForStableData <= getThreshold()) && (voicing)) {
                    unvoiced += numBytesRead / bytesPerMs;
                    if (unvoiced > 500) {
                        sink.writeBuffer(sinkBuffer);
                        lastWriteAt = System.currentTimeMillis();
                        voicing = false;
                        unvoiced = 0;
                    }
                }

                // Hands the buffer to the sink before it would run out of room, or when over 10 ms
                // have passed since the last hand-over.
                if (sinkBuffer.remaining() < numBytesRead || System.currentTimeMillis() > lastWriteAt + 10) {
                    sink.writeBuffer(sinkBuffer);
                    lastWriteAt = System.currentTimeMillis();
                }
                sinkBuffer.put(buffer, 0, numBytesRead);
                // skip carries the bytes left over from the previous whole-millisecond count
                float pendingBytes = numBytesRead + skip + pendingRead;
                // pendingRead counts because the lead-in written this round also lengthens the
                // page. Example at 16 bytes per ms: reads of 1000 bytes add 62 ms leaving 8 bytes,
                // then 63 ms leaving none.
                level = (int) Math.floor(pendingBytes / bytesPerMs) + level;
                timeline.setDuration(level);
                skip = pendingBytes % bytesPerMs;
                EventBus.getDefault().post(new IntStore(timeline.getId()));
                // From here the sum stays 0, so ongoing speech winds down through the unvoiced
                // count.
                if (level >= getMaxLimitMs()) {
                    speaking = true;
                }
                index++;
            }

            synchronized (pauseLock) {
                if (paused) {
                    break;
                }
            }
            // The quiet path skips this with continue, so its held lead-in length survives into
            // the next round.
            pendingRead = 0;
        }

        flushPendingSilence();
        if (sink != null) {
            sink.writeBuffer(sinkBuffer);

            long dispatchAt = System.currentTimeMillis();
            sink.finish(level);
        }


        record.stop();
        record.release();
        recording = false;
        Log.i("clarisketch", "Leaving record()");
    }

    public void flushPendingSilence() {
        int alignAppendMs = 0;
        synchronized (silenceLock) {
            if (pendingSilenceMs > 0) {
                alignAppendMs = pendingSilenceMs;
                pendingSilenceMs = 0;
            }
        }
        if (alignAppendMs > 0) {
            appendSilence(alignAppendMs);
            Log.d("clarisketch", String.format("VoiceRecorder appending silence %d ms.", alignAppendMs));
        }
    }

    private int getThreshold() {
        // Example: zeroFactor 0.5 and zeroLevel 200 give round(175) + 200 = 375; a factor of 1
        // leaves just zeroLevel.
        return (int)Math.round((1.0 - zeroFactor) * zeroWindowMs) + zeroLevel;
    }

    public void setZeroFactor(float zeroFactor)
    {
        this.zeroFactor = zeroFactor;
        Log.i("clarisketch", String.format("Zero is now: %d", getThreshold()));
    }

    /**
     * Treats pauseMs as a page position: only the part past level is queued, and calls add up.
     * Example: level 3000 and pauseMs 4200 queue 1200 ms; 2500 queues nothing.
     */
    public void addPendingSilence(int pauseMs) {
        int alignAppendMs = 0;
        if (pauseMs > level) {
            alignAppendMs = pauseMs - level;
            synchronized (silenceLock) {
                pendingSilenceMs += alignAppendMs;
            }
        }
    }

    /**
     * sink must be non-null, as its sample rate sets bytesPerMs. Later calls swap in the new sink
     * and page and wake the waiting thread, whose next recordAudio uses them.
     */
    public void start(ChunkWriter sink, Page timeline) {
        sampleRate =sink.getSampleRate();
        bytesPerMs = sampleRate * 2 / 1000;
        zeroAdjusting = false;
        this.sink = sink;
        this.timeline = timeline;
        if (thread == null) {
            thread = new Thread(this, "VoiceRecorder");
            thread.start();
        } else {
            markResumed();
        }
    }

    void reportStatus(String msg) {
        if (listener != null) listener.onStatus(msg);
    }

    /**
     * Resets zeroLevel and sets the deadline five seconds ahead, then starts or wakes the thread
     * as start does.
     */
    public void startZeroAdjust() {
        zeroAdjusting = true;
        zeroLevel = 0;
        zeroUntilMs = System.currentTimeMillis() + zeroTimeoutMs;
        if (thread == null) {
            thread = new Thread(this, "VoiceRecorder");
            thread.start();
        } else {
            markResumed();
        }
    }

    /**
     * Only raises the flag; the loop sees it after its current buffer and ends the session, and
     * run then waits on pauseLock.
     */
    public void pause() {

        if (thread != null) {
            markPaused();
        }
    }

    public void stop() {
        if (thread != null) {
            // Setting stopped ends both loops; the notify wakes a thread waiting out a pause so it
            // sees the flag.
            stopped = true;
            markResumed();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public int getLevel() {
        return level;
    }

    public void toggleSpeaking() {
        if (level <= getMaxLimitMs()) {
            speaking = !speaking;
        }
    }

    @Override
    public void run() {
        startedAtMs = System.currentTimeMillis();
        while (!stopped) {
            // records before it waits out a pause, so a Stop that comes before this thread runs still ends the recording
            recordAudio();
            synchronized (pauseLock) {
                while (paused) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }
}
