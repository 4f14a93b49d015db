package com.renteren.clarisketch.media;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public interface ChunkWriter {

	void setId(int id);

  void writeTo(RandomAccessFile document) throws IOException;

  void writeBuffer(ByteBuffer buffer);

  void setOffset(int length);

  int getSize();
	
}
