/*
 * Declares writing a byte chunk to a file, and reporting a length and a data offset.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface PageReader {
  void writePage(RandomAccessFile file, byte[] chunk) throws IOException;

  long getLength();

  long getDataOffset();
}
