/*
 * Represents an audio chunk tagged "aamr". It reuses Chunk's 20-byte header handling. When built
 * from a file, it also reads a six-byte block after the header to decide the value returned by
 * isWideband. The no-argument constructor sets the type tag first, because readHeader compares the
 * bytes on disk against it.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AmrChunk extends Chunk implements HeaderView {
    private final String typeName = "ChunkAudioAMR";
    private boolean flagSet = true;
    private int[] frameSizes = {13, 14, 16, 18, 20, 21, 27, 32};
    private int[] frameSizeTable = {18, 23, 33, 37, 41, 47, 51, 59, 61, 6, 0, 0, 0, 0, 1, 1};

    @Override // com.renteren.storage.HeaderView
    public int getStartTime() {
        return this.startTime;
    }

    @Override // com.renteren.storage.HeaderView
    public int getEndTime() {
        return this.endTime;
    }

    public AmrChunk(RandomAccessFile file) throws IOException {
        this();
        readHeader(file);
        readFlag(file);
    }

    public AmrChunk() {
        this.type = "aamr";
        this.offset = FileHeader.size;
    }

    /**
     * Reads the six bytes that follow the header and sets the flag only when the sixth byte equals
     * 45. An IOException keeps the flag at its default of true.
     */
    private void readFlag(RandomAccessFile file) {
        byte[] flags = new byte[6];
        try {
            file.read(flags, 0, flags.length);
            if (flags[5] == 45) {
                this.flagSet = true;
            } else {
                this.flagSet = false;
            }
        } catch (IOException e) {
            this.flagSet = true;
        }
    }

    public boolean isWideband() {
        return this.flagSet;
    }

    @Override // com.renteren.storage.Chunk
    public void writeHeader(RandomAccessFile file) throws IOException {
        super.writeHeader(file);
    }

    @Override // com.renteren.storage.Chunk
    public long getLength() {
        return this.dataSize;
    }
}
