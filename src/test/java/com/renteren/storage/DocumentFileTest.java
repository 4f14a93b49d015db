/*
 * Writes a document file piece by piece with FileHeader, PngPage, SketchChunk and InfoChunk, then
 * opens it with DocumentFile and checks that the title, author, revision, thumbnail, sketch data
 * and page image read back equal. The write order matters: first the header, then at
 * FileHeader.size the page data followed by its header, then the sketch, then the info chunk, and
 * last the header again with the info chunk's offset. Two more tests build 32-byte files from a
 * magic string and a version and check that a bad magic or an unsupported version is refused when
 * the file is constructed.
 */
package com.renteren.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renteren.cache.SketchProto.Cache;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenDocumentOpensWithEqualValues() throws Exception {
        File file = tmp.newFile("a.clask");
        byte[] image = {9, 8, 7, 6}, thumb = {1, 2, 3};
        // One stroke with name bytes {5, 5}, color 0xff112233 and two points, first (1.5, -2) and
        // then (3, 4).
        Cache.Page.PageBuilder stroke = Cache.Page.newBuilder().setName(com.google.protobuf.ByteString.copyFrom(new byte[] {5, 5})).setColor(0xff112233)
                .addPages(Cache.Floats.newBuilder().setX(1.5f).setY(-2f)).addPages(Cache.Floats.newBuilder().setX(3f).setY(4f));
        Cache.Section.SectionBuilder section = Cache.Section.newBuilder().addSectionList(stroke);
        byte[] sketch = Cache.newBuilder().addGroups(Cache.Group.newBuilder().addGroupList(section).setColumns(4)).setWeight(42).build().toByteArray();

        RandomAccessFile out = new RandomAccessFile(file, "rw");
        FileHeader header = new FileHeader();
        header.write(out);
        PngPage png = new PngPage(1, 4);
        out.seek(FileHeader.size);
        png.writePage(out, image);
        png.writeHeader(out);
        png.seekToEnd(out);
        SketchChunk sketchChunk = new SketchChunk();
        sketchChunk.write(out, sketch);
        sketchChunk.seekToEnd(out);
        InfoChunk info = new InfoChunk();
        info.setTitle("Harbour");
        info.setAuthor("Ann");
        info.write(out, thumb, true);
        // The header is written again only once the info chunk's offset is known, so the stored
        // preview offset points at it.
        header.setPreviewOffset(info.getOffset());
        header.write(out);
        info.seekToEnd(out);
        out.close();

        DocumentFile doc = new DocumentFile(file.getPath());
        doc.load();
        assertEquals("Harbour", doc.previewChunk.getTitle());
        assertEquals("Ann", doc.previewChunk.getAuthor());
        assertEquals(1, doc.getRevision());
        RandomAccessFile in = new RandomAccessFile(file, "r");
        assertArrayEquals(thumb, doc.previewChunk.read(in));
        Cache cache = Cache.parseFrom(doc.sketchDataChunk.read(in));
        // The single page chunk carries id 1 and page index 4, the two values given to PngPage,
        // and its data equals the image bytes.
        Chunk chunk = doc.chunks.get(0);
        byte[] stored = new byte[(int) chunk.getLength()];
        in.seek(chunk.getDataOffset());
        in.readFully(stored);
        in.close();
        assertEquals(42, cache.getWeight());
        assertEquals(4, cache.getGroups(0).getColumns());
        Cache.Page page = cache.getGroups(0).getGroupList(0).getSectionList(0);
        assertEquals(0xff112233, page.getColor());
        assertArrayEquals(new byte[] {5, 5}, page.getName().toByteArray());
        assertEquals(3f, page.getPages(1).getX(), 0f);
        assertEquals(-2f, page.getPages(0).getY(), 0f);
        assertEquals(1, doc.chunks.size());
        assertEquals(1, chunk.getId());
        assertEquals(4, chunk.getPageIndex());
        assertArrayEquals(image, stored);
    }

    /**
     * Writes the magic as one byte per char, the version as a big-endian 16-bit value, then 24
     * zero bytes; for example, "Clask@" with 3 gives 6 + 2 + 24 = 32 bytes.
     */
    private File fileStartingWith(String magic, int version) throws Exception {
        File file = tmp.newFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeBytes(magic);
        out.writeShort(version);
        out.write(new byte[24]);
        out.close();
        return file;
    }

    @Test(expected = InvalidHeaderException.class)
    public void fileWithoutMagicIsRejected() throws Exception {
        // "Clasp@" differs by one letter from "Clask@", which gets past the magic check in the
        // version test.
        new DocumentFile(fileStartingWith("Clasp@", 2).getPath());
    }

    @Test
    public void unknownVersionIsRejected() throws Exception {
        try {
            new DocumentFile(fileStartingWith("Clask@", 3).getPath());
            throw new AssertionError("opened");
        } catch (UnsupportedVersionException e) {
            assertEquals(3, e.getVersion());
        }
    }
}
