/*
 * Paged audio chunk tagged "amr2". Through ExtendedChunk it adds an id and a page index to the
 * header, so its data starts 28 bytes after offset. It can be built empty with an explicit
 * wideband flag and then grown through addLength and the time setters. It can also be read from a
 * file, where the stored header fields and the six-byte flag block replace the placeholder values.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class AmrPage extends ExtendedChunk implements HeaderView {
    private boolean flagSet;
    private int[] frameSizes;
    private int[] frameSizeTable;
    @SuppressWarnings("unused")
    private final String typeName;

    @Override // com.renteren.storage.HeaderView
    public int getStartTime() {
        return this.startTime;
    }

    @Override // com.renteren.storage.HeaderView
    public int getEndTime() {
        return this.endTime;
    }

    public AmrPage(RandomAccessFile file) throws IOException {
        // The placeholder id, page index and flag given here are overwritten by readHeader and
        // readFlag.
        this(0, 0, true);
        readHeader(file);
        readFlag(file);
    }

    public void setStartTime(int val) {
        this.startTime = val;
    }

    public void setEndTime(int val) {
        this.endTime = val;
    }

    /**
     * Accumulates into dataSize, which drives getLength, getEndOffset, seekToEnd and isNew.
     */
    public void addLength(long val) {
        this.dataSize += val;
    }

    /**
     * Follows the same rule as the single audio chunk: byte value 45 in the sixth position sets
     * the flag, and an IOException keeps it true.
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

    public AmrPage(int id, int pageIndex, boolean wideband) {
        super(id, pageIndex);
        this.typeName = "ChunkAudioAMR2";
        this.flagSet = true;
        this.frameSizes = new int[]{13, 14, 16, 18, 20, 21, 27, 32};
        this.frameSizeTable = new int[]{18, 23, 33, 37, 41, 47, 51, 59, 61, 6, 0, 0, 0, 0, 1, 1};
        this.type = "amr2";
        this.offset = FileHeader.size;
        // Replaces the true assigned a few lines above, so the argument decides the wideband flag.
        this.flagSet = wideband;
    }

    public boolean isWideband() {
        return this.flagSet;
    }

    public boolean isNew() {
        return this.dataSize == 0;
    }

    @Override // com.renteren.storage.ExtendedChunk, com.renteren.storage.Chunk
    public void writeHeader(RandomAccessFile file) throws IOException {
        super.writeHeader(file);
    }

    @Override // com.renteren.storage.Chunk
    public long getLength() {
        return this.dataSize;
    }
}
