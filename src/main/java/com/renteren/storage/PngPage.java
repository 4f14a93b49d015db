/*
 * Bitmap chunk with its own fixed type tag; the file constructor starts from id and page 0, then
 * reads the header.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PngPage extends BitmapChunk {
    public PngPage(RandomAccessFile file) throws IOException {
        this(0, 0);
        readHeader(file);
    }

    public PngPage(int id, int pageIndex) {
        super(id, pageIndex);
        this.type = "png2";
    }
}
