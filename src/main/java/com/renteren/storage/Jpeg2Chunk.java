package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Jpeg2Chunk extends ExtendedDataChunk {
    public Jpeg2Chunk(RandomAccessFile file) throws IOException {
        this(0, 0);
        readHeader(file);
    }

    public Jpeg2Chunk(int numPages, int pageSize) {
        super(numPages, pageSize);
        this.type = "jpg2";
    }
}
