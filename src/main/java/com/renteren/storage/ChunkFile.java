package com.renteren.storage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class ChunkFile {
    protected SketchChunk sketchChunk;
    protected boolean created;
    protected FileHeader header;
    protected InfoChunk info;
    protected String path;
    protected ArrayList<Chunk> chunks = new ArrayList<>();

    public ChunkFile(String path) throws InvalidHeaderException, UnsupportedVersionException, IOException {
        this.path = path;
        if (!fileExists()) {
            this.created = true;
            this.header = new FileHeader();
            return;
        }
        this.created = false;
        RandomAccessFile reader = new RandomAccessFile(getPath(), "r");
        try {
            this.header = new FileHeader(reader);
            reader.seek(this.header.getCheckpoint());
            this.info = new InfoChunk(reader);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
    }

    public boolean isEmpty() {
        return this.chunks.size() == 0;
    }

    public void setTitle(String val) {
        if (this.info != null) {
            this.info.setTitle(val);
        }
    }

    public void setAuthor(String val) {
        if (this.info != null) {
            this.info.setAuthor(val);
        }
    }

    public void setRating(int val) {
        if (this.info != null) {
            this.info.setRating(val);
        }
    }

    public void setCopyright(String val) {
        if (this.info != null) {
            this.info.setCopyright(val);
        }
    }

    public void setFrameWidth(int val) {
        if (this.info != null) {
            this.info.setFrameWidth(val);
        }
    }

    public void setLocation(String val) {
        if (this.info != null) {
            this.info.setLocation(val);
        }
    }

    public void setFrameHeight(int val) {
        if (this.info != null) {
            this.info.setFrameHeight(val);
        }
    }

    public void setComment(String val) {
        if (this.info != null) {
            this.info.setComment(val);
        }
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    public int getRevision() {
        if (this.info != null) {
            return this.info.getRevision();
        }
        return 0;
    }

    public String getTitle() {
        if (this.info != null) {
            return this.info.getTitle();
        }
        return null;
    }

    public String getAuthor() {
        if (this.info != null) {
            return this.info.getAuthor();
        }
        return null;
    }

    public int getRating() {
        if (this.info != null) {
            return this.info.getRating();
        }
        return 0;
    }

    public String getCopyright() {
        if (this.info != null) {
            return this.info.getCopyright();
        }
        return null;
    }

    public String getLocation() {
        if (this.info != null) {
            return this.info.getLocation();
        }
        return null;
    }

    public String getComment() {
        if (this.info != null) {
            return this.info.getComment();
        }
        return null;
    }

    public int getFrameWidth() {
        if (this.info != null) {
            return this.info.getFrameWidth();
        }
        return 0;
    }

    public int getFrameHeight() {
        if (this.info != null) {
            return this.info.getFrameHeight();
        }
        return 0;
    }

    public int getHeaderSize() {
        return this.header.getFormatVersion();
    }

    protected void readChunks() throws IOException {
        RandomAccessFile file = new RandomAccessFile(getPath(), "r");
        try {
            file.seek(FileHeader.pageSize);
            ChunkReader chunkReader = new ChunkReader();
            while (file.getFilePointer() < file.length()) {
                Chunk chunk = chunkReader.readChunk(file);
                if (chunk == null) {
                    break;
                }
                // the info chunk is skipped here
                if (!(chunk instanceof InfoChunk)) {
                    if (chunk instanceof SketchChunk) {
                        this.sketchChunk = (SketchChunk) chunk;
                    } else {
                        this.chunks.add(chunk);
                    }
                }
            }
            if (this.sketchChunk == null) {
                this.sketchChunk = new SketchChunk();
            }
        } finally {
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    protected void initDefaults() {
        this.info = new InfoChunk();
        this.sketchChunk = new SketchChunk();
    }

    protected boolean fileExists() {
        return new File(this.path).exists();
    }

    public String getDisplayPath() {
        return String.format("%s", getPath());
    }

    public String getPath() {
        return this.path;
    }
}
