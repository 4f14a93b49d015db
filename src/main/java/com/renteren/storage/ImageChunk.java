/*
 * Image page chunk with the same write steps as BitmapChunk but extending Chunk directly, with no
 * id or page index. writePage stores the start offset, seeks, and writes the header and the bytes;
 * save rewrites the header and moves to the end.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class ImageChunk extends Chunk implements PageReader {
    @Override // com.renteren.storage.PageReader
    public void writePage(RandomAccessFile file, byte[] page) throws IOException {
        this.offset = file.getFilePointer();
        seekToData(file);
        writeHeader(file);
        this.dataSize = page.length;
        file.write(page);
    }

    @Override // com.renteren.storage.Chunk
    public void save(RandomAccessFile file) throws IOException {
        writeHeader(file);
        seekToEnd(file);
    }
}
