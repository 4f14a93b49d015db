/*
 * Reads one chunk at the current file position. It peeks at the 4-byte tag, builds the matching
 * chunk class, and then leaves the pointer just past that chunk's data, so repeated calls walk the
 * file chunk by chunk.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;

public class ChunkReader {
    private String[] chunkTypes = {"info", "aamr", "skch", "bpng", "bjpg", "amr2", "png2", "jpg2"};

    public Chunk readChunk(RandomAccessFile file) throws IOException {
        Chunk chunk = null;
        byte[] buffer = new byte[4];
        file.read(buffer, 0, buffer.length);
        // Steps back over the tag so the chosen constructor's readHeader starts at the header and
        // records the correct offset.
        file.seek(file.getFilePointer() - 4);
        String type = new String(buffer);
        if (type.equalsIgnoreCase("info")) {
            chunk = new InfoChunk(file);
        } else if (type.equalsIgnoreCase("aamr")) {
            chunk = new AmrChunk(file);
        } else if (type.equalsIgnoreCase("skch")) {
            chunk = new SketchChunk(file);
        } else if (type.equalsIgnoreCase("bpng")) {
            chunk = new PngChunk(file);
        } else if (type.equalsIgnoreCase("bjpg")) {
            chunk = new JpegChunk(file);
        } else if (type.equalsIgnoreCase("amr2")) {
            chunk = new AmrPage(file);
        } else if (type.equalsIgnoreCase("png2")) {
            chunk = new PngPage(file);
        } else if (type.equalsIgnoreCase("jpg2")) {
            chunk = new JpegPage(file);
        }
        // An unknown tag returns null and leaves the pointer at the tag.
        if (chunk != null) {
            chunk.seekToEnd(file);
        }
        return chunk;
    }
}
