/*
 * Creates an image chunk of type "bjpg", optionally reading its header from an open file.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class JpegChunk extends ImageChunk {
    public JpegChunk(RandomAccessFile file) throws IOException {
        // Delegating first sets the type before the header is read.
        this();
        readHeader(file);
    }

    public JpegChunk() {
        this.type = "bjpg";
    }
}
