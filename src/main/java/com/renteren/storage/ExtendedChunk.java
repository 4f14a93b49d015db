/*
 * Adds an id and a page index, stored as two ints after the base header, which grows the header
 * from 20 to 28 bytes. getDataOffset, readHeader and writeHeader are overridden together, so
 * positioning, reading and writing all agree on that layout.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ExtendedChunk extends Chunk {
    protected final int extendedHeaderSize = 28;
    protected int id = 0;
    protected int pageIndex = 0;

    @Override // com.renteren.storage.Chunk
    public long getDataOffset() {
        return this.offset + extendedHeaderSize;
    }

    public ExtendedChunk(int id, int pageIndex) {
        this.id = id;
        this.pageIndex = pageIndex;
    }

    /**
     * The base fields are read first, which leaves the pointer at the id when the two ints are
     * read.
     */
    @Override // com.renteren.storage.Chunk
    protected void readHeader(RandomAccessFile file) throws IOException {
        super.readHeader(file);
        this.id = file.readInt();
        this.pageIndex = file.readInt();
    }

    @Override // com.renteren.storage.Chunk
    public void writeHeader(RandomAccessFile file) throws IOException {
        super.writeHeader(file);
        file.writeInt(this.id);
        file.writeInt(this.pageIndex);
    }

    @Override // com.renteren.storage.Chunk
    public int getPageIndex() {
        return this.pageIndex;
    }

    @Override // com.renteren.storage.Chunk
    public int getId() {
        return this.id;
    }
}
