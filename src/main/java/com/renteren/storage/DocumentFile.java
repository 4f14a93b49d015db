/*
 * Opens a document by path. With no file on disk, it makes a fresh header and marks the document
 * created; otherwise it reads the header and then the info chunk at the header's checkpoint,
 * closing the file afterwards. load walks the chunks after the fixed-size header, keeps the last
 * sketch chunk apart and the other non-info chunks in order, and supplies an empty sketch chunk
 * when none is found. Metadata lives in the info chunk under other field names than the accessors
 * use. Its getters and setters return 0 or null, or do nothing, while that chunk is absent.
 */
package com.renteren.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class DocumentFile {
    protected SketchChunk sketchDataChunk;
    /**
     * True only when the path did not exist at construction.
     */
    protected boolean created;
    /**
     * Read from disk, or new for a document that is being created; its checkpoint gives the offset
     * of the info chunk.
     */
    protected FileHeader index;
    /**
     * Null for a new document until initialize runs, which is the state isLocked reports.
     */
    protected InfoChunk previewChunk;
    protected String path;
    /**
     * Chunks from load other than the info and sketch chunks, in file order.
     */
    protected ArrayList<Chunk> chunks = new ArrayList<>();

    public DocumentFile(String path) throws InvalidHeaderException, UnsupportedVersionException, IOException {
        this.path = path;
        // A missing file is not an error: nothing is read and previewChunk stays null.
        if (!fileExists()) {
            this.created = true;
            this.index = new FileHeader();
            return;
        }
        this.created = false;
        RandomAccessFile reader = new RandomAccessFile(getFilePath(), "r");
        try {
            this.index = new FileHeader(reader);
            // The info chunk is read at the checkpoint offset rather than right after the header.
            reader.seek(this.index.getCheckpoint());
            this.previewChunk = new InfoChunk(reader);
        } finally {
            // A failure to close is swallowed, so construction still succeeds once the header and
            // info chunk are read.
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    public boolean isEmpty() {
        return this.chunks.size() == 0;
    }

    /**
     * Stored as the info chunk's title, which getFileName reads back.
     */
    public void setTitle(String val) {
        if (this.previewChunk != null) {
            this.previewChunk.setTitle(val);
        }
    }

    /**
     * Stored in the author field, which getTitle reads back.
     */
    public void setServerId(String val) {
        if (this.previewChunk != null) {
            this.previewChunk.setAuthor(val);
        }
    }

    /**
     * Stored as the rating, read back by getVersion.
     */
    public void setVersion(int val) {
        if (this.previewChunk != null) {
            this.previewChunk.setRating(val);
        }
    }

    public void setMeta(String val) {
        if (this.previewChunk != null) {
            this.previewChunk.setCopyright(val);
        }
    }

    /**
     * Stored as the frame width, read by getFrameWidth; getRevision reads the info chunk's own
     * revision value instead.
     */
    public void setRevision(int val) {
        if (this.previewChunk != null) {
            this.previewChunk.setFrameWidth(val);
        }
    }

    /**
     * Stored as the location, read by getLocation.
     */
    public void setOwnerId(String val) {
        if (this.previewChunk != null) {
            this.previewChunk.setLocation(val);
        }
    }

    /**
     * Stored as the frame height, which getSize reads.
     */
    public void setPageNumber(int val) {
        if (this.previewChunk != null) {
            this.previewChunk.setFrameHeight(val);
        }
    }

    /**
     * Stored as the comment, read by getComment.
     */
    public void setOwnerName(String val) {
        if (this.previewChunk != null) {
            this.previewChunk.setComment(val);
        }
    }

    /**
     * The hash depends only on the path.
     */
    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    public int getRevision() {
        if (this.previewChunk != null) {
            return this.previewChunk.getRevision();
        }
        return 0;
    }

    public String getFileName() {
        if (this.previewChunk != null) {
            return this.previewChunk.getTitle();
        }
        return null;
    }

    public String getTitle() {
        if (this.previewChunk != null) {
            return this.previewChunk.getAuthor();
        }
        return null;
    }

    public int getVersion() {
        if (this.previewChunk != null) {
            return this.previewChunk.getRating();
        }
        return 0;
    }

    public String getDocumentId() {
        if (this.previewChunk != null) {
            return this.previewChunk.getCopyright();
        }
        return null;
    }

    public String getLocation() {
        if (this.previewChunk != null) {
            return this.previewChunk.getLocation();
        }
        return null;
    }

    public String getComment() {
        if (this.previewChunk != null) {
            return this.previewChunk.getComment();
        }
        return null;
    }

    public int getFrameWidth() {
        if (this.previewChunk != null) {
            return this.previewChunk.getFrameWidth();
        }
        return 0;
    }

    public int getSize() {
        if (this.previewChunk != null) {
            return this.previewChunk.getFrameHeight();
        }
        return 0;
    }

    /**
     * Returns the header's version number.
     */
    public int getIndexSize() {
        return this.index.getVersion();
    }

    /**
     * Reads chunks from the end of the fixed-size header until the end of the file, or until the
     * reader returns null.
     */
    protected void load() throws IOException {
        RandomAccessFile file = new RandomAccessFile(getFilePath(), "r");
        try {
            file.seek(FileHeader.size);
            ChunkReader chunkReader = new ChunkReader();
            while (file.getFilePointer() < file.length()) {
                Chunk chunk = chunkReader.readChunk(file);
                if (chunk == null) {
                    break;
                }
                // the info chunk is skipped here
                if (!(chunk instanceof InfoChunk)) {
                    // A later sketch chunk replaces an earlier one, so only the last is kept.
                    if (chunk instanceof SketchChunk) {
                        this.sketchDataChunk = (SketchChunk) chunk;
                    } else {
                        this.chunks.add(chunk);
                    }
                }
            }
            // Guarantees a sketch chunk after load, even when the file held no sketch data.
            if (this.sketchDataChunk == null) {
                this.sketchDataChunk = new SketchChunk();
            }
        } finally {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Sets up empty info and sketch chunks, replacing any that were loaded.
     */
    protected void initialize() {
        this.previewChunk = new InfoChunk();
        this.sketchDataChunk = new SketchChunk();
    }

    protected boolean fileExists() {
        return new File(this.path).exists();
    }

    public String getName() {
        return getDocumentId();
    }

    /**
     * Same as getIndexSize: the header version.
     */
    public int getLayoutType() {
        return getIndexSize();
    }

    /**
     * True exactly when no info chunk has been read or initialized.
     */
    public boolean isLocked() {
        return this.previewChunk == null;
    }

    /**
     * Formatting with %s returns the path as text, and a null path prints as null.
     */
    public String getDisplayPath() {
        return String.format("%s", getFilePath());
    }

    public String getFilePath() {
        return this.path;
    }
}
