/*
 * Per-page audio sink: DocRecorder gets one from the store, calls writeTo on the document file,
 * then hands it to the encoder.
 */
package com.renteren.clarisketch.media;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public interface ChunkWriter {

	void finish(int endTime);

  void writeTo(RandomAccessFile document) throws IOException;

  void writeBuffer(ByteBuffer buffer);

  void appendSilence(int time);

  int getSampleRate();
	
}
