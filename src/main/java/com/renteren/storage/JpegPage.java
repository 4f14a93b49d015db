/*
 * Bitmap chunk with a fixed type tag; the file constructor starts from id and page 0, then reads
 * the header.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class JpegPage extends BitmapChunk {
    public JpegPage(RandomAccessFile file) throws IOException {
        this(0, 0);
        readHeader(file);
    }

    public JpegPage(int id, int pageIndex) {
        super(id, pageIndex);
        this.type = "jpg2";
    }
}
