package com.renteren.storage;

import com.renteren.cache.PageProto;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class InfoChunk extends Chunk {
    /**
     * Set after the first readInfo so later calls skip the parse; copy carries it over.
     */
    private Boolean loaded = false;
    private int revision = 0;
    private String title = null;
    private String author = null;
    private String artist = null;
    private String copyright = null;
    /**
     * On read, the list is replaced as a whole only when the message has items. On write, it is
     * stored only when non-empty.
     */
    private List<String> keywords = new ArrayList();
    private int rating = 0;
    private String location = null;
    private String comment = null;
    private int frameWidth = 0;
    private int frameHeight = 0;

    public int getRevision() {
        return this.revision;
    }

    public String getTitle() {
        return this.title;
    }

    public String getAuthor() {
        return this.author;
    }

    public int getRating() {
        return this.rating;
    }

    public String getCopyright() {
        return this.copyright;
    }

    public String getLocation() {
        return this.location;
    }

    public String getComment() {
        return this.comment;
    }

    public int getFrameWidth() {
        return this.frameWidth;
    }

    public int getFrameHeight() {
        return this.frameHeight;
    }

    /**
     * readHeader must run before readInfo, because the payload size and data offset come from the
     * header.
     */
    public InfoChunk(RandomAccessFile file) throws IOException {
        this();
        readHeader(file);
        readInfo(file);
    }

    public InfoChunk() {
        this.type = "info";
    }

    public void setTitle(String val) {
        this.title = val;
    }

    public void setAuthor(String val) {
        this.author = val;
    }

    public void setRating(int val) {
        this.rating = val;
    }

    public void setCopyright(String val) {
        this.copyright = val;
    }

    public void setLocation(String val) {
        this.location = val;
    }

    public void setComment(String val) {
        this.comment = val;
    }

    public void setFrameWidth(int val) {
        this.frameWidth = val;
    }

    public void setFrameHeight(int val) {
        this.frameHeight = val;
    }

    /**
     * Rebuilds the keyword list so the copy can change keywords without affecting this chunk. The
     * other fields are primitives or strings.
     */
    public InfoChunk copy() {
        InfoChunk result = new InfoChunk();
        result.loaded = this.loaded;
        result.revision = this.revision;
        result.title = this.title;
        result.author = this.author;
        result.artist = this.artist;
        result.copyright = this.copyright;
        result.keywords = new ArrayList();
        for (String item : this.keywords) {
            result.keywords.add(item);
        }
        result.rating = this.rating;
        result.location = this.location;
        result.comment = this.comment;
        result.frameWidth = this.frameWidth;
        result.frameHeight = this.frameHeight;
        return result;
    }

    @Override
    public Object clone() {
        return copy();
    }

    /**
     * Accepts sizes from zero up to the bytes left after the data offset, within int range. For
     * example, with a file length of 100 and an offset of 50, the data starts at 70 and leaves 30
     * bytes, so a size of 40 throws. A size of zero always passes.
     */
    private int checkedDataSize(RandomAccessFile file) throws IOException {
        long available = file.length() - getDataOffset();
        if (this.dataSize < 0 || this.dataSize > Integer.MAX_VALUE
                || (this.dataSize > 0 && this.dataSize > available)) {
            throw new IOException("Chunk data size out of range.");
        }
        return (int) this.dataSize;
    }

    /**
     * Parses the whole payload but returns only the checksum field as bytes; unlike readInfo, it
     * leaves the other fields untouched.
     */
    public byte[] read(RandomAccessFile file) throws IOException {
        byte[] data = new byte[checkedDataSize(file)];
        seekToData(file);
        file.read(data);
        PageProto.Page page = PageProto.Page.parseFrom(data);
        return page.getChecksum().toByteArray();
    }

    /**
     * A null or empty pageBytes leaves the checksum unset. With updateRevision, the revision is
     * raised before it is stored, so a revision of 3 is saved as 4 and kept in this object.
     */
    public void write(RandomAccessFile file, byte[] pageBytes, boolean updateRevision) throws IOException {
        PageProto.Page.Builder page = PageProto.Page.newBuilder();
        if (pageBytes != null) {
            if (pageBytes.length > 0) {
                page.setChecksum(com.google.protobuf.ByteString.copyFrom(pageBytes));
            }
        }
        if (this.title != null) {
            page.setPath(this.title);
        }
        if (updateRevision) {
            this.revision++;
        }
        page.setVersion(this.revision);
        if (this.author != null) {
            page.setName(this.author);
        }
        if (this.artist != null) {
            page.setTitle(this.artist);
        }
        page.setSize(this.rating);
        if (this.copyright != null) {
            page.setAuthor(this.copyright);
        }
        if (this.keywords.size() > 0) {
            page.clearItems();
            page.addAllItems(this.keywords);
        }
        // Empty strings are treated like null and not written.
        if (this.location != null && this.location.length() > 0) {
            page.setUrl(this.location);
        }
        if (this.comment != null && this.comment.length() > 0) {
            page.setSummary(this.comment);
        }
        page.setRank(this.frameWidth);
        page.setViews(this.frameHeight);
        byte[] entityBytes = page.build().toByteArray();
        // The chunk starts wherever the file pointer is now. writeHeader seeks back to that offset
        // and leaves the pointer at the data offset, so the payload follows the header directly.
        this.offset = file.getFilePointer();
        this.dataSize = entityBytes.length;
        seekToData(file);
        writeHeader(file);
        file.write(entityBytes);
    }

    /**
     * Fields missing from the message keep their current values instead of being reset.
     */
    public void readInfo(RandomAccessFile file) throws IOException {
        if (!this.loaded.booleanValue()) {
            byte[] data = new byte[checkedDataSize(file)];
            seekToData(file);
            file.read(data);
            PageProto.Page page = PageProto.Page.parseFrom(data);
            if (page.hasPath()) {
                this.title = page.getPath();
            }
            if (page.hasVersion()) {
                this.revision = page.getVersion();
            }
            if (page.hasName()) {
                this.author = page.getName();
            }
            if (page.hasTitle()) {
                this.artist = page.getTitle();
            }
            if (page.hasSize()) {
                this.rating = page.getSize();
            }
            if (page.hasAuthor()) {
                this.copyright = page.getAuthor();
            }
            if (page.getItemsCount() > 0) {
                this.keywords.clear();
                for (String keyword : page.getItemsList()) {
                    this.keywords.add(keyword);
                }
            }
            if (page.hasUrl()) {
                this.location = page.getUrl();
            }
            if (page.hasSummary()) {
                this.comment = page.getSummary();
            }
            if (page.hasRank()) {
                this.frameWidth = page.getRank();
            }
            if (page.hasViews()) {
                this.frameHeight = page.getViews();
            }
            this.loaded = true;
        }
    }
}
