package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ExtendedChunk extends Chunk {
    protected final int extendedHeaderSize = 28;
    protected int extraValueA = 0;
    protected int extraValueB = 0;

    @Override // com.renteren.storage.Chunk
    public long getTimestamp() {
        return this.offset + 28;
    }

    public ExtendedChunk(int A, int B) {
        this.extraValueA = A;
        this.extraValueB = B;
    }

    @Override // com.renteren.storage.Chunk
    protected void readHeader(RandomAccessFile file) throws IOException {
        super.readHeader(file);
        this.extraValueA = file.readInt();
        this.extraValueB = file.readInt();
    }

    @Override // com.renteren.storage.Chunk
    public void writeHeader(RandomAccessFile file) throws IOException {
        super.writeHeader(file);
        file.writeInt(this.extraValueA);
        file.writeInt(this.extraValueB);
    }

    @Override // com.renteren.storage.Chunk
    public int getPageSize() {
        return this.extraValueB;
    }

    @Override // com.renteren.storage.Chunk
    public int getId() {
        return this.extraValueA;
    }
}
