/*
 * Base record for one chunk in a RandomAccessFile. It has a 20-byte header made of a 4-byte type
 * tag, an 8-byte data size and two 4-byte times, followed by dataSize bytes of payload. offset
 * marks where the header starts, and every position helper goes through getDataOffset, so a
 * subclass with a larger header only overrides that method. Subclasses must set type before
 * reading or writing.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Chunk {
    protected String type;
    protected long dataSize = 0;
    protected final int headerSize = 20;
    protected long offset = 0;
    protected int endTime = 0;
    protected int startTime = 0;

    public String describe() {
        return this.type;
    }

    public void setOffset(long val) {
        this.offset = val;
    }

    public void seekToData(RandomAccessFile file) throws IOException {
        file.seek(getDataOffset());
    }

    public long getOffset() {
        return this.offset;
    }

    public void seekToEnd(RandomAccessFile file) throws IOException {
        file.seek(getDataOffset() + this.dataSize);
    }

    public long getLength() {
        return this.dataSize;
    }

    public long getEndOffset() {
        return getDataOffset() + this.dataSize;
    }

    public long getDataOffset() {
        return this.offset + headerSize;
    }

    public int getPageIndex() {
        return 1;
    }

    public int getId() {
        return 0;
    }

    /**
     * Takes offset from the current file pointer, so the caller must place the file at the header
     * start. A tag that differs from type throws an Error rather than an IOException.
     */
    protected void readHeader(RandomAccessFile file) throws IOException {
        this.offset = file.getFilePointer();
        byte[] data = new byte[4];
        file.read(data, 0, data.length);
        String val = new String(data);
        if (this.type.equals(val)) {
            this.dataSize = file.readLong();
            this.endTime = file.readInt();
            this.startTime = file.readInt();
            return;
        }
        throw new Error("Chunk type mismatch.");
    }

    /**
     * Writes fields in the same order readHeader reads them, endTime before startTime.
     */
    public void writeHeader(RandomAccessFile file) throws IOException {
        file.seek(this.offset);
        file.writeBytes(this.type);
        file.writeLong(this.dataSize);
        file.writeInt(this.endTime);
        file.writeInt(this.startTime);
    }

    public void save(RandomAccessFile file) throws IOException {
        writeHeader(file);
    }
}
