/*
 * Creates an image chunk of type "bpng", optionally reading its header from an open file.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PngChunk extends ImageChunk {
    public PngChunk(RandomAccessFile file) throws IOException {
        // Delegating first sets the type before the header is read.
        this();
        readHeader(file);
    }

    public PngChunk() {
        this.type = "bpng";
    }
}
