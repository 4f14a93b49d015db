package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Chunk {
    protected String type;
    protected long dataSize = 0;
    protected final int headerSize = 20;
    protected long offset = 0;
    protected int primaryValue = 0;
    protected int secondaryValue = 0;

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

    public void writeFooter(RandomAccessFile file) throws IOException {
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

    protected void readHeader(RandomAccessFile file) throws IOException {
        this.offset = file.getFilePointer();
        byte[] data = new byte[4];
        file.read(data, 0, data.length);
        String val = new String(data);
        if (this.type.equals(val)) {
            this.dataSize = file.readLong();
            this.primaryValue = file.readInt();
            this.secondaryValue = file.readInt();
            return;
        }
        throw new Error("Chunk type mismatch.");
    }

    public void writeHeader(RandomAccessFile file) throws IOException {
        file.seek(this.offset);
        file.writeBytes(this.type);
        file.writeLong(this.dataSize);
        file.writeInt(this.primaryValue);
        file.writeInt(this.secondaryValue);
    }

    public void save(RandomAccessFile file) throws IOException {
        writeHeader(file);
    }
}
