/*
 * Encodes 16-bit mono PCM into AMR-WB or AMR-NB frames with an Android MediaCodec on its own
 * worker thread, and appends the frames to a chunk region of a RandomAccessFile. Feeder threads
 * hand over PCM through writeBuffer and appendSilence, which copy bytes into pendingBuffers under
 * lock. The worker drains that FIFO, feeds the codec, writes each non-empty output buffer and adds
 * its length to the AmrPage. The expected order is construction, then writeTo to open the file and
 * start the worker, then any number of writeBuffer or appendSilence calls, then finish. Normally
 * the worker stops when the codec returns its end-of-stream buffer; it then records an end time,
 * closes the file and posts a TextHolder event.
 */
package com.renteren.clarisketch.media;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.renteren.clarisketch.model.TextHolder;
import com.renteren.clarisketch.model.TransferTask;
import com.renteren.language.AppUtils;
import com.renteren.storage.AmrPage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import de.greenrobot.event.EventBus;

/**
 * Serves both as the feeder-facing ChunkWriter and as the Runnable that writeTo starts on a
 * separate thread.
 */
public class AmrChunkEncoder implements ChunkWriter, Runnable {
  // PCM input bytes per millisecond
  public int bytesPerMs = 32;
  // sample format information
  private final int bitsPerSample = 16;
  /**
   * Two bytes per sample for the 16-bit PCM handed to the codec.
   */
  private final int bytesPerSample = bitsPerSample / 8;
  // streams
  private RandomAccessFile outputFile = null;
  /**
   * One shared 100 ms block at the wideband rate; appendSilence only takes copies or prefixes of
   * it, so it is never written to.
   */
  private static byte[] silence = createSilence();
  // identification of currently encoded chunk
  private String sourceName; // name used in posted events
  /**
   * Passed in the TransferTask event that writeTo posts.
   */
  private int trackIndex; // index of track
  // supplier thread data from feeder
  private Object lock;
  private boolean inputEmpty;
  /**
   * Set by finish on a feeder thread and read by the worker loop outside the lock, hence volatile;
   * the worker also sets it on end-of-stream output.
   */
  private volatile boolean inputFinished;
  // thread data
  private int sampleRate = 16000;
  private Thread workerThread;
  /**
   * Minimum AudioRecord buffer size for mono 16-bit PCM at the configured rate.
   */
  private int pcmBufferSize;
  // encoding data
  private MediaCodec codec;

  /**
   * Becomes true once finish has been called and pendingBuffers is empty; from then on the worker
   * tries to queue an end-of-stream input buffer.
   */
  private boolean endOfInput;
  /**
   * Once true, no more PCM goes to the codec, but the loop keeps draining output until the
   * end-of-stream output arrives.
   */
  private boolean eosQueued;
  // stream metadata and data persistence functions
  private AmrPage chunkInfo;
  // list of pending input buffers
  private ArrayList<byte[]> pendingBuffers = new ArrayList<byte[]>();


  /**
   * Starts no encoding; writeTo must be called to open the output and start the worker.
   */
  public AmrChunkEncoder(String documentName, int index, AmrPage chunkInfo) {
    this.sourceName = documentName;
    this.trackIndex = index;
    this.chunkInfo = chunkInfo;
    initState();
  }

  /**
   * Writes the six-byte header that begins a new narrowband chunk; the callers add 6 to the chunk
   * length to match.
   */
  private void writeAmrNbHeader(RandomAccessFile output) throws IOException {
    output.write(0x23);
    output.write(0x21);
    output.write(0x41);
    output.write(0x4D);
    output.write(0x52);
    output.write(0x0A);
  }

  /**
   * Only even-index bytes are set to 0xFF and odd-index bytes stay zero; 3200 bytes is 100 ms at
   * the wideband rate of 32 bytes per ms.
   */
  private static byte[] createSilence() {
    byte[] result = new byte[3200]; // 100 ms at 32 bytes per ms
    for (int i = 0; i < result.length; i += 2) {
      result[i] = (byte)0xFF;
    }
    return result;
  }

  /**
   * Each instance gets its own lock object, so feeders of different encoders never block each
   * other.
   */
  private void initState() {
    lock = new Object();
    inputEmpty = true;
    inputFinished = false;
  }

  /**
   * Writes the nine-byte header for a new wideband chunk; the callers add 9 to the chunk length.
   */
  private void writeAmrWbHeader(RandomAccessFile output)throws IOException {
    output.write(0x23);
    output.write(0x21);
    output.write(0x41);
    output.write(0x4D);
    output.write(0x52);
    output.write(0x2D);
    output.write(0x57);
    output.write(0x42);
    output.write(0x0A);
  }

  /**
   * Wideband setup at 16000 Hz and 32 bytes per ms, so the later end-time estimate divides queued
   * bytes by 32.
   */
  private void configureWb() {
    sampleRate = 16000;
    bytesPerMs = 32;
    pcmBufferSize = AudioRecord.getMinBufferSize(sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
    Log.d("clarisketch", String.format("[bytes] pcmBuffSize: %d = %X", pcmBufferSize, pcmBufferSize));
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, "audio/amr-wb");
    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 23850);

      try {
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_WB);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        // This is an Error rather than a checked exception, and the worker catches only
        // IOException, so it propagates out of run and ends the worker thread.
        throw new Error("[AudioSaver2] AMR-WB codec creation failed.");
      }

    try {
      // A rejected format is logged and rethrown, which also leaves the worker.
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    } catch (IllegalStateException ise) {
      Log.e("clarisketch", "Codec failed configuration.");
      throw ise;
    }
    Log.d("clarisketch", "ASNBWB: Amr-WB codec initialized.");
  }

  /**
   * Narrowband setup at 8000 Hz and 16 bytes per ms, which halves the divisor used for the
   * end-time estimate.
   */
  private void configureNb() {
    sampleRate = 8000;
    bytesPerMs = 16;
    pcmBufferSize = AudioRecord.getMinBufferSize(sampleRate, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT);
    MediaFormat format = new MediaFormat();
    format.setString(MediaFormat.KEY_MIME, "audio/3gpp");
    format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
    format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
    format.setInteger(MediaFormat.KEY_BIT_RATE, 12200);

    try {
      codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw new Error("[AudioSaver2] AMR-NB codec creation failed.");
    }

    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    } catch (IllegalStateException ise) {
      Log.e("clarisketch", "Codec failed configuration.");
      throw ise;
    }
    Log.d("clarisketch", "ASNBWB: Amr-NB codec initialized.");
  }

  //region Encode routines (API21, legacy)

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void encodeApi21() {
    Log.d("clarisketch", "ASNBWB: Encoding thread started.");
    try {
      // The codec type and the header come from the chunk and not from the sampleRate field, which
      // only matches after configuration.
      boolean wb = chunkInfo.isWideband();
      // initialize encoder
      if (wb) {
        configureWb();
      }
      else {
        configureNb();
      }
      codec.getOutputFormat();
      // The codec must be configured and started before any buffer is dequeued.
      codec.start();
      eosQueued = false;
      endOfInput = false;
      int timing_start = chunkInfo.getStartTime();
      // Only a new chunk gets the chunk header and the AMR header; an existing chunk is appended
      // to after seeking to its end.
      boolean isFirstChunk = chunkInfo.isNew();

      ByteBuffer currentInput = null;
      // Counts the PCM bytes actually queued to the codec; the finally block uses it to estimate
      // the chunk's duration.
      int total_bytes_input = 0;

      if (isFirstChunk) {
        Log.d("clarisketch", String.format("ASNBWB: creating chunk id%d p%d.", chunkInfo.getId(), chunkInfo.getPageIndex()));
        chunkInfo.writeHeader(outputFile);
        if (wb) {
          writeAmrWbHeader(outputFile);
          // header size in bytes
          chunkInfo.addLength(9L);
        }
        else {
          writeAmrNbHeader(outputFile);
          // header size in bytes
          chunkInfo.addLength(6L);
        }
      }
      else {
        // For a continued chunk, this replaces the position that writeTo set with the chunk's end.
        chunkInfo.seekToEnd(outputFile);
      }

      try {
        for (;;) { // infinite loop until break
          // Both conditions are needed: finish may arrive while buffers are still queued, and
          // those buffers must be encoded before the stream is closed.
          if (inputFinished && pendingBuffers.size() <= 0) {
            endOfInput = true;
          }

          if (currentInput == null) {
            synchronized (lock) {
              if (pendingBuffers.size() > 0) {
                // Takes the oldest buffer under the lock, so PCM reaches the codec in the order it
                // was supplied; currentInput keeps the buffer across iterations until it is fully
                // consumed.
                currentInput = ByteBuffer.wrap(pendingBuffers.get(0));
                pendingBuffers.remove(0);
              }
            }
          }
          // Nothing is left to feed in this round, so the only possible input step is the
          // end-of-stream marker once all data has drained.
          if (currentInput == null || currentInput.remaining() <= 0) {
            if (endOfInput && !eosQueued && (currentInput == null || currentInput.remaining() == 0)) {
              // all input is queued: end the stream, so the codec gives out its last frames
              int inputBufferIndex = codec.dequeueInputBuffer(10000L);
              if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && endOfInput) {
                // An empty buffer that carries only the end-of-stream flag; the codec then flushes
                // its remaining frames and later returns an output buffer with the same flag.
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Log.d("clarisketch", "ASNBWB: queued input EOS.");
                eosQueued = true;
              }
            }
          } else if (!eosQueued) { // queue input buffer if there's one waiting
            // Waits up to 10 ms for a free input buffer; if none is free, this iteration only
            // services output, and input is retried next time.
            int inputBufferIndex = codec.dequeueInputBuffer(10000L);
            if (inputBufferIndex >= 0){
              if (endOfInput && (currentInput == null || currentInput.remaining() == 0)) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Log.d("clarisketch", "ASNBWB: queued input EOS.");
                eosQueued = true;
              }
              else {
                ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                // One queued array may span several codec buffers. For example, with a 2048-byte
                // input buffer a 3200-byte block goes in as 2048 bytes, then as 1152 bytes on the
                // next iteration.
                byte[] tmpBuff = new byte[Math.min(inputBuffer.capacity(), currentInput.remaining())];
                currentInput.get(tmpBuff);
                if (!currentInput.hasRemaining()) {
                  // Dropping the consumed buffer lets the next iteration fetch the next queued
                  // one.
                  currentInput = null;
                }
                inputBuffer.put(tmpBuff);
                codec.queueInputBuffer(inputBufferIndex, 0, tmpBuff.length, 0L, 0);
                // Only bytes that were really queued are counted, so queued silence also lengthens
                // the estimated end time.
                total_bytes_input += tmpBuff.length;
                Log.d("clarisketch", "ASNBWB: queued " + tmpBuff.length + " bytes of input data.");
              }
            }
          }
          // check if there are encoded data to write.
          MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
          // Output is polled on every iteration, even while input is still being fed, so encoded
          // frames do not pile up inside the codec.
          int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
          if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
          } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            codec.getOutputFormat();
          } else if (outputBufferIndex < 0) {
            // ignore
          } else {
            // encoded buffer available to process
            ByteBuffer _outbuff = codec.getOutputBuffer(outputBufferIndex);
            codec.getOutputFormat(outputBufferIndex);
            // Empty buffers, such as one that carries only the end-of-stream flag, are released
            // without writing anything.
            if (bufferInfo.size != 0) {
              byte[] buff = new byte[bufferInfo.size]; // local destination range which will be written
              _outbuff.position(bufferInfo.offset); // starting point at the received signal range (not necessarily zero)
              _outbuff.get(buff, 0, bufferInfo.size);

              outputFile.write(buff);
              // The chunk length grows by exactly the number of bytes written to the file.
              chunkInfo.addLength(buff.length);

              Log.d("clarisketch", String.format("ASNBWB: %d bytes written to file.", bufferInfo.size));
            }
            // Each output buffer must be given back, or the codec runs out of buffers to fill.
            codec.releaseOutputBuffer(outputBufferIndex, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              // The codec has emitted everything; apart from exceptions, this is the only way out
              // of the loop.
              inputFinished = true;
              Log.d("clarisketch", "ASNBWB: dequeued output EOS.");
              break;
            } else {
              Log.d("clarisketch", "ASNBWB: dequeued " + bufferInfo.size + " bytes of output data.");
            }
          }
        }
      } finally {
        // Runs on a normal exit and also on an exception inside the loop. End time is start plus
        // ceil(bytes / bytesPerMs): 48000 bytes at 32 bytes per ms adds 1500 ms, and 100 bytes
        // adds ceil(3.125) = 4 ms.
        int timing_end = timing_start;
        // estimate time end
        timing_end += (int)Math.ceil((double) total_bytes_input / bytesPerMs);
        // finish encoder process & close file stream
        chunkInfo.setEndTime(timing_end);
        Log.d("clarisketch", String.format("ASNBWB: end encoding time: %dms.", timing_end));
        Log.d("clarisketch", String.format("ASNBWB: DocumentService: Encoding finished, address: %d, datalen: %d. Chunk id%d p%d.",
            chunkInfo.getOffset(), chunkInfo.getLength(), chunkInfo.getId(), chunkInfo.getPageIndex()));
        try {
          // A failed close is ignored so that codec release and the completion event still happen.
          outputFile.close();
        } catch (IOException ioe1) {
        }
        codec.stop();
        codec.release();
        codec = null;
        outputFile = null;
        // Announces that this document's chunk is done, only after the file has been closed.
        EventBus.getDefault().post(new TextHolder(sourceName));
        Log.i("clarisketch", "ASNBWB: Thread exiting.");
      }

    } catch (IOException exc) {
      // A file error while writing headers or frames is only printed, and the worker thread then
      // ends.
      exc.printStackTrace();
    }
  }

  /**
   * Same pipeline as encodeApi21 for older platforms, using the codec's buffer arrays instead of
   * per-index buffer getters.
   */
  private void encodeLegacy() {
    Log.d("clarisketch", "ASNBWB: Encoding thread started.");
    try {
      boolean wb = chunkInfo.isWideband();
      // initialize encoder
      if (wb) {
        configureWb();
      }
      else {
        configureNb();
      }
      codec.start();
      // The arrays are fetched after start, and the indices from dequeueInputBuffer and
      // dequeueOutputBuffer select from them.
      ByteBuffer[] inputBuffers = codec.getInputBuffers();
      ByteBuffer[] outputBuffers = codec.getOutputBuffers();
      eosQueued = false;
      endOfInput = false;
      int timing_start = chunkInfo.getStartTime();
      boolean isFirstChunk = chunkInfo.isNew();

      ByteBuffer currentInput = null;
      int total_bytes_input = 0;

      if (isFirstChunk) {
        Log.d("clarisketch", String.format("ASNBWB: creating chunk id%d p%d.", chunkInfo.getId(), chunkInfo.getPageIndex()));
        chunkInfo.writeHeader(outputFile);
        if (wb) {
          writeAmrWbHeader(outputFile);
          // header size in bytes
          chunkInfo.addLength(9L);
        }
        else {
          writeAmrNbHeader(outputFile);
          // header size in bytes
          chunkInfo.addLength(6L);
        }
      }
      else {
        chunkInfo.seekToEnd(outputFile);
      }

      try {
        for (;;) { // infinite loop until break
          if (inputFinished && pendingBuffers.size() <= 0) {
            endOfInput = true;
          }

          if (currentInput == null) {
            synchronized (lock) {
              if (pendingBuffers.size() > 0) {
                currentInput = ByteBuffer.wrap(pendingBuffers.get(0));
                pendingBuffers.remove(0);
              }
            }
          }
          if (currentInput == null || currentInput.remaining() <= 0) {
            if (endOfInput && !eosQueued && (currentInput == null || currentInput.remaining() == 0)) {
              // all input is queued: end the stream, so the codec gives out its last frames
              int inputBufferIndex = codec.dequeueInputBuffer(10000L);
              if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER && endOfInput) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Log.d("clarisketch", "ASNBWB: queued input EOS.");
                eosQueued = true;
              }
            }
          } else if (!eosQueued) { // queue input buffer if there's one waiting
            int inputBufferIndex = codec.dequeueInputBuffer(10000L);
            if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
              if (endOfInput && (currentInput == null || currentInput.remaining() == 0)) {
                codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                Log.d("clarisketch", "ASNBWB: queued input EOS.");
                eosQueued = true;
              }
              else {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                // Resets position and limit before refilling, since buffers in this array are
                // reused across calls.
                inputBuffer.clear();
                byte[] tmpBuff = new byte[Math.min(inputBuffer.capacity(), currentInput.remaining())];
                currentInput.get(tmpBuff);
                if (!currentInput.hasRemaining()) {
                  currentInput = null;
                }
                inputBuffer.put(tmpBuff);
                codec.queueInputBuffer(inputBufferIndex, 0, tmpBuff.length, 0L, 0);
                total_bytes_input += tmpBuff.length;
                Log.d("clarisketch", "ASNBWB: queued " + tmpBuff.length + " bytes of input data.");
              }
            }
          }
          // check if there are encoded data to write.
          MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
          int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 10000L);
          if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // no output available yet
          } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // ignored
          } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // The output array must be fetched again after this notice, or later indices could
            // point into stale buffers.
            outputBuffers = codec.getOutputBuffers(); // and ignore it
          } else {
            // encoded buffer available to process
            ByteBuffer _outbuff = outputBuffers[outputBufferIndex];
            // Codec configuration data is not an audio frame, so its size is forced to zero and
            // nothing is written for it.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
              Log.d("clarisketch", "ASNBWB: ignoring BUFFER_FLAG_CODEC_CONFIG");
              bufferInfo.size = 0;
            }
            if (bufferInfo.size != 0) {
              byte[] buff = new byte[bufferInfo.size]; // local destination range which will be written
              _outbuff.position(bufferInfo.offset); // starting point at the received signal range (not necessarily zero)
              _outbuff.get(buff, 0, bufferInfo.size);

              outputFile.write(buff);
              chunkInfo.addLength(buff.length);

              Log.d("clarisketch", String.format("ASNBWB: %d bytes written to file.", bufferInfo.size));
            }
            codec.releaseOutputBuffer(outputBufferIndex, false);
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
              inputFinished = true;
              Log.d("clarisketch", "ASNBWB: dequeued output EOS.");
              break;
            } else {
              Log.d("clarisketch", "ASNBWB: dequeued " + bufferInfo.size + " bytes of output data.");
            }
          }
        }
      } finally {
        int timing_end = timing_start;
        // estimate time end
        timing_end += (int)Math.ceil((double) total_bytes_input / bytesPerMs);
        // finish encoder process & close file stream
        chunkInfo.setEndTime(timing_end);
        Log.d("clarisketch", String.format("ASNBWB: end encoding time: %dms.", timing_end));
        Log.d("clarisketch", String.format("ASNBWB: DocumentService: Encoding finished, address: %d, datalen: %d. Chunk id%d p%d.",
            chunkInfo.getOffset(), chunkInfo.getLength(), chunkInfo.getId(), chunkInfo.getPageIndex()));
        try {
          outputFile.close();
        } catch (IOException ioe1) {
        }
        codec.release();
        codec = null;
        outputFile = null;
        EventBus.getDefault().post(new TextHolder(sourceName));
        Log.i("clarisketch", "ASNBWB: Thread exiting.");
      }

    } catch (IOException exc) {
      exc.printStackTrace();
    }
  }
  //endregion

  // QUERIES
  @Override
  public int getSampleRate() {
    // Taken from the chunk rather than from the sampleRate field, so the rate is right even before
    // the worker has configured the codec.
    return chunkInfo.isWideband() ? 16000 : 8000;
  }

  // INITIALIZERS

  @Override
  public void finish(int endTime) {
    // The worker's finally block also sets the end time, from the count of queued bytes.
    chunkInfo.setEndTime(endTime);
    synchronized (lock) {
      // Marks the end of input; the worker ends the stream only after draining every queued
      // buffer.
      inputFinished = true;
      inputEmpty = false;
      lock.notifyAll();
    }
  }

  @Override
  public void appendSilence(int time) {   // fill with silence and with noted input starting pos
    // Zero or negative durations queue nothing.
    if (time > 0) {
      synchronized (lock) {
        // reserve silence blocks of 100ms each, at the chunk's bytes per ms
        byte[] block = Arrays.copyOf(silence, getSampleRate() / 5);
        // The block has getSampleRate()/5 bytes, one block per full 100 ms: 16000/5 = 3200 for
        // wideband and 8000/5 = 1600 for narrowband, matching 32 and 16 bytes per ms.
        int frontCount = time / 100;
        for (int i = 0; i < frontCount; ++i) {
          // The same array is queued again and again; the worker only reads from it.
          pendingBuffers.add(block);
        }
        // push leftover of silence into the queue with a copy of given size
        if (time % 100 > 0) {
          // Worked example for 250 ms of wideband: two full 3200-byte blocks, then 50 ms as
          // round(3200 × 0.5) = 1600 bytes.
          int lastCount = Math.round(block.length * (time % 100 / 100f));
          pendingBuffers.add(Arrays.copyOf(block, lastCount));
        }
        // guarantee encoder to run
        inputEmpty = false;
        lock.notifyAll();
      }
    }
  }

  @Override
  public void writeTo(RandomAccessFile outputFile) throws IOException {
    // workerThread is never cleared in this class, so an encoder accepts writeTo once, and any
    // later call throws an Error.
    if (this.outputFile != null || workerThread != null) {
      throw new Error("Trying to reopen already open ChunkAudioAMR");
    }
    this.outputFile = outputFile;
    // Positions the file at the chunk's start; for a chunk that is not new, the worker seeks to
    // the chunk's end instead.
    outputFile.seek(chunkInfo.getOffset());
    inputEmpty = true;
    inputFinished = false;
    // The thread runs this object's run method, which picks the codec API.
    workerThread = new Thread(this, "AudioSaverAmrNBWB");
    workerThread.start();
    // Posted as soon as the worker starts, before any audio has been encoded.
    EventBus.getDefault().post(new TransferTask(sourceName, trackIndex, TransferTask.TransferState.Started, false));
  }

  // SUPPLIERS

  @Override
  public void writeBuffer(ByteBuffer bytes) {
    // position is the number of bytes the caller has put into this array-backed buffer; an empty
    // buffer is ignored and left untouched.
    if (bytes.position() > 0) {
      synchronized (lock) {
        // Copies the bytes so the caller can reuse its buffer at once; array() needs the buffer to
        // have an accessible backing array.
        byte[] localBuffer = Arrays.copyOf(bytes.array(), bytes.position());
        pendingBuffers.add(localBuffer);
        inputEmpty = false;
        lock.notifyAll();
      }
      // Clears the caller's buffer for the next fill, only after the copy has been queued.
      bytes.clear();
    }
  }

  // THREAD METHODS

  @Override
  public void run() {
    // The thread fetches the data from the PCM queue and
    // encodes it into the AMR format

    if (AppUtils.isLollipopOrLater()) {
      // Lollipop and later use the per-index buffer API, and older platforms use the buffer-array
      // API.
      encodeApi21();
    }
    else {
      encodeLegacy();
    }
  }

}
