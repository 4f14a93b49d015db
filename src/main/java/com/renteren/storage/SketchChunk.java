/*
 * Stores an opaque byte payload in a "skch" chunk. write lays down the header and bytes at the
 * current file position, and read returns the payload after checking its size against the file
 * length.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SketchChunk extends Chunk {
    public SketchChunk(RandomAccessFile file) throws IOException {
        this();
        readHeader(file);
    }

    public SketchChunk() {
        this.type = "skch";
    }

    /**
     * dataSize is set from data before writeHeader, so the header records the payload length.
     */
    public void write(RandomAccessFile file, byte[] data) throws IOException {
        this.offset = file.getFilePointer();
        this.dataSize = data.length;
        seekToData(file);
        writeHeader(file);
        file.write(data);
    }

    public byte[] read(RandomAccessFile file) throws IOException {
        seekToData(file);
        int size = checkedDataSize(file);
        byte[] result = new byte[size];
        file.read(result, 0, size);
        return result;
    }

    /**
     * Uses the same bounds as the info chunk: zero up to the bytes left after the data offset,
     * within int range.
     */
    private int checkedDataSize(RandomAccessFile file) throws IOException {
        long available = file.length() - getDataOffset();
        if (this.dataSize < 0 || this.dataSize > Integer.MAX_VALUE
                || (this.dataSize > 0 && this.dataSize > available)) {
            throw new IOException("Chunk data size out of range.");
        }
        return (int) this.dataSize;
    }
}
