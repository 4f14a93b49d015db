package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Png2Chunk extends ExtendedDataChunk {
    public Png2Chunk(RandomAccessFile file) throws IOException {
        this(0, 0);
        readHeader(file);
    }

    public Png2Chunk(int numPages, int pageSize) {
        super(numPages, pageSize);
        this.type = "png2";
    }
}
