package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class JpegPage extends BitmapChunk {
    public JpegPage(RandomAccessFile file) throws IOException {
        this(0, 0);
        readHeader(file);
    }

    public JpegPage(int numPages, int pageSize) {
        super(numPages, pageSize);
        this.type = "jpg2";
    }
}
