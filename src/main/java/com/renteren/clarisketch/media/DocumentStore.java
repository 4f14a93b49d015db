/*
 * Reads and writes one document file on top of DocumentFile's chunk list, index and preview chunk.
 * New image and audio chunks are appended at the end of the last listed chunk and given ids above
 * every existing and reserved id. buildPlaylist turns the timed chunks into a page-ordered
 * Playlist for DocPlayer. Saving rewrites chunk headers, sketch data, preview and index in that
 * order and truncates whatever lies past the preview, and loadBitmap decodes images straight from
 * their offset in the file with downsampling.
 */
package com.renteren.clarisketch.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.renteren.clarisketch.ClarisketchApplication;
import com.renteren.clarisketch.draw.Page;
import com.renteren.language.AppUtils;
import com.renteren.language.StorageLocations;
import com.renteren.storage.BitmapChunk;
import com.renteren.storage.Chunk;
import com.renteren.storage.AmrPage;
import com.renteren.storage.AmrChunk;
import com.renteren.storage.DocumentFile;
import com.renteren.storage.FileHeader;
import com.renteren.storage.HeaderView;
import com.renteren.storage.ImageChunk;
import com.renteren.storage.InvalidHeaderException;
import com.renteren.storage.JpegPage;
import com.renteren.storage.PageReader;
import com.renteren.storage.PngPage;
import com.renteren.storage.SketchChunk;
import com.renteren.storage.UnsupportedVersionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentStore extends DocumentFile {

  /**
   * Path of the temporary copy made by saveCopy; deleteCopy removes it.
   */
  private String path;
  /**
   * Ids handed out by allocateId before their chunk is added; nextChunkId counts them so they are
   * not given twice. Guarded by its own monitor.
   */
  private ArrayList<Integer> reservedIds = new ArrayList<>();

  public DocumentStore(String text) throws InvalidHeaderException, UnsupportedVersionException, IOException {
    super(text);
  }

  private void writeIndex() throws IOException {
    RandomAccessFile output = new RandomAccessFile(getFilePath(), "rw");
    try {
      index.write(output);
    } finally {
      try {
        output.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Returns one more than the largest id among chunks and reserved ids, e.g. chunk ids 1 and 4
   * with 6 reserved give 7; an empty document gives 1.
   */
  private int nextChunkId() {
    int id = 0;
    for (Chunk chunk : chunks) {
      id = Math.max(chunk.getId(), id);
    }
    synchronized (reservedIds) {
      for (Integer pid : reservedIds) {
        id = Math.max(pid, id);
      }
      return id + 1;
    }
  }

  /**
   * Takes the end of the last chunk in list order, not the largest end, so appends rely on the
   * list being in file order; with no chunks it is FileHeader.size.
   */
  private long endOffset() {
    long offset = FileHeader.size;
    for (Chunk chunk : chunks) {
      Log.d("clarisketch", String.format("DocumentService GCHEA: %d/%d a:%d l:%d ea:%d", chunk.getId(), chunk.getPageIndex(), chunk.getOffset(),
              chunk.getLength(), chunk.getEndOffset()));
      offset = chunk.getEndOffset();
    }
    return offset;
  }

  private int countBitmaps() {
    int total = 0;
    for (Chunk chunk : chunks) {
      if (chunk instanceof PageReader) {
        total++;
      }
    }
    return total;
  }

  /**
   * Compresses to PNG when the MIME type is image/png in any letter case and to JPEG otherwise,
   * both at quality 80, which PNG ignores since it is lossless.
   */
  public int addBitmap(Bitmap bitmap, String mimeType, int pageIndex) throws IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    PageReader data;
    if (mimeType.equalsIgnoreCase("image/png")) {
      data = new PngPage(nextChunkId(), pageIndex);
      bitmap.compress(Bitmap.CompressFormat.PNG, 80, buffer);
    } else {
      data = new JpegPage(nextChunkId(), pageIndex);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 80, buffer);
    }
    RandomAccessFile document = new RandomAccessFile(getFilePath(), "rw");
    try {
      // endOffset is taken before the chunk joins the list, so the page lands right after the
      // current last chunk and the next append lands after it.
      document.seek(endOffset());
      data.writePage(document, buffer.toByteArray());
    } finally {
      try {
        document.close();
      } catch (IOException ignore) {
      }
    }
    chunks.add((Chunk) data);
    return ((BitmapChunk) data).getId();
  }

  /**
   * Picks the chunk to append audio for a page. previous ends as the last AmrPage of pageIndex
   * anywhere in the list, and wideband turns false if any AmrPage or AmrChunk is narrowband.
   */
  public AmrPage getOrCreateAudioChunk(int pageIndex) {
    boolean wideband = true;
    AmrPage previous = null;
    AmrPage pointer = null;
    for (Chunk chunk : chunks) {
      AmrPage current;
      // Only a matching chunk at the end of the list is reused.
      if (chunk instanceof AmrPage && chunk.getPageIndex() == pageIndex) {
        pointer = current = (AmrPage) chunk;
      } else {
        current = previous;
        pointer = null;
      }
      if (chunk instanceof AmrPage && !((AmrPage) chunk).isWideband()) {
        wideband = false;
      } else if (chunk instanceof AmrChunk && !((AmrChunk) chunk).isWideband()) {
        wideband = false;
      }
      previous = current;
    }
    // A new page starts and ends where the earlier audio of this page ended, e.g. an AmrPage for
    // page 2 ending at 3000 followed by an image gives a new chunk spanning 3000 to 3000, placed
    // after the last chunk.
    if (pointer == null) {
      pointer = new AmrPage(nextChunkId(), pageIndex, wideband);
      pointer.setOffset(endOffset());
      if (previous != null) {
        pointer.setStartTime(previous.getEndTime());
        pointer.setEndTime(previous.getEndTime());
      }
      chunks.add(pointer);
    }
    return pointer;
  }

  /**
   * Lays pages end to end: each page starts at the sum of earlier page end times, HeaderView
   * chunks whose page index equals the page's id follow one another from there, and any remainder
   * up to the page's end time becomes a filler segment. E.g. a 10000 ms page with one 4000 ms clip
   * gives a clip at 0 and a 6000 ms filler at 4000, and the next page starts at 10000.
   */
  public Playlist buildPlaylist(ArrayList<Page> pages) {
    Playlist playlist = new Playlist(getFilePath());
    List<HeaderView> pictures = getPictures();
    int pageStartMs = 0;
    for (Page page : pages) {
      int offset = pageStartMs;
      for (HeaderView picture : pictures) {
        if (picture.getPageIndex() == page.getId()) {
          playlist.addSegment(new PlaybackSegment(pageStartMs, offset, picture, page));
          offset += picture.getEndTime() - picture.getStartTime();
        }
      }
      if (offset < pageStartMs + page.getEndTime()) {
        playlist.addSegment(new PlaybackSegment(pageStartMs, offset, pageStartMs + page.getEndTime() - offset, page));
      }
      pageStartMs += page.getEndTime();
    }
    return playlist;
  }

  /**
   * Loads an existing file, or for a new one writes an index and initializes; IO errors are
   * printed, not thrown, so success shows only through isOpen.
   */
  public void open() {
    if (isOpen()) {
      return;
    }
    try {
      if (fileExists()) {
        load();
      } else {
        writeIndex();
        initialize();
      }
      return;
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Same write as addBitmap but with an id chosen by the caller, such as one from allocateId, and
   * no return value.
   */
  public void addBitmapChunk(Bitmap bitmap, String mimeType, int id, int pageIndex) throws IOException {
    ByteArrayOutputStream rawData = new ByteArrayOutputStream();
    PageReader picture;
    if (mimeType.equalsIgnoreCase("image/png")) {
      picture = new PngPage(id, pageIndex);
      bitmap.compress(Bitmap.CompressFormat.PNG, 80, rawData);
    } else {
      picture = new JpegPage(id, pageIndex);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 80, rawData);
    }
    RandomAccessFile output = new RandomAccessFile(getFilePath(), "rw");
    try {
      output.seek(endOffset());
      picture.writePage(output, rawData.toByteArray());
    } finally {
      try {
        output.close();
      } catch (IOException ignore) {
      }
    }
    chunks.add((Chunk) picture);
  }

  public void saveCopy(String dir, byte[] sketch, byte[] thumbnail) throws IOException {
    // The copy goes to a temp file derived from this document's path; keeping its path lets
    // deleteCopy remove it later.
    path = new StorageLocations().getTempFile(getFilePath()).getAbsolutePath();
    RandomAccessFile output = new RandomAccessFile(path, "rw");
    try {
      // Only the sketch and a copy of the preview chunk are written to the copy.
      new SketchChunk().write(output, sketch);
      previewChunk.copy().write(output, thumbnail, false);
      // A longer file already at this path leaves no trailing bytes.
      if (output.length() > output.getFilePointer()) {
        output.getChannel().truncate(output.getFilePointer());
      }
    } finally {
      try {
        output.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Rewrites the current thumbnail bytes through the preview chunk, records its offset in the
   * index, then truncates everything past the preview's end; flush is passed to the preview write
   * unchanged.
   */
  public void write(boolean flush) throws IOException {
    RandomAccessFile output = new RandomAccessFile(getFilePath(), "rw");
    try {
      byte[] thumbnailBytes = previewChunk.read(output);
      previewChunk.write(output, thumbnailBytes, flush);
      index.setPreviewOffset(previewChunk.getOffset());
      index.write(output);
      previewChunk.seekToEnd(output);
      if (output.length() > output.getFilePointer()) {
        output.getChannel().truncate(output.getFilePointer());
      }
    } finally {
      try {
        output.close();
      } catch (IOException ignore) {
      }
    }
  }

  public void saveWithDrawing(byte[] sketch, byte[] thumbnail) throws IOException {
    RandomAccessFile output = new RandomAccessFile(getFilePath(), "rw");
    try {
      // Chunk headers are rewritten from just past the file header, each followed by a skip over
      // its data, so the sketch data lands after the last chunk.
      output.seek(FileHeader.size);
      for (Chunk next : chunks) {
        next.writeHeader(output);
        next.seekToEnd(output);
      }
      if (sketchDataChunk == null) {
        Log.e("Clarisketch", "sketchDataChunk is NULL!!");
      }
      if (sketch == null) {
        Log.e("Clarisketch", "drawing is NULL!!");
      }
      sketchDataChunk.write(output, sketch);
      sketchDataChunk.seekToEnd(output);
      // The preview follows the sketch data and stays last, because the file is truncated at its
      // end.
      previewChunk.write(output, thumbnail, true);
      index.setPreviewOffset(previewChunk.getOffset());
      index.write(output);
      previewChunk.seekToEnd(output);
      if (output.length() > output.getFilePointer()) {
        output.getChannel().truncate(output.getFilePointer());
      }
    } finally {
      try {
        output.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * A positive chunkId is matched by id among image chunks; chunkId 0 instead selects the first
   * chunk in the list, which must be an ImageChunk. Returns null when nothing is found or the file
   * can't be read.
   */
  public Bitmap loadBitmap(int chunkId) {
    PageReader bitmapChunk = null;
    if (chunkId > 0) {
      for (Iterator<Chunk> iterator = chunks.iterator(); iterator.hasNext(); ) {
        Chunk chunk = iterator.next();
        if (chunk.getId() != chunkId || !(chunk instanceof PageReader)) {
          continue;
        }
        bitmapChunk = (PageReader) chunk;
        break;
      }
      if (bitmapChunk == null) {
        Log.e("clarisketch", String.format("Missing bitmap chunk id=%d, bitmap chunk. Document: %s.", chunkId, getFilePath()));
      }
    } else {
      if (chunks.size() > chunkId) {
        Chunk chunk = chunks.get(chunkId);
        if (chunk instanceof ImageChunk) {
          bitmapChunk = (PageReader) chunk;
        } else {
          Log.e("clarisketch", String.format("Unexpected chunk type: %s, should be bitmap chunk. Document: %s.", chunk.describe(),
              getFilePath()));
        }
      }
    }
    if (bitmapChunk != null) {
      countBitmaps();
      BitmapFactory.Options options;
      FileInputStream info;
      Point displaySize;
      try {
        options = new BitmapFactory.Options();
        info = new FileInputStream(getFilePath());
        info.skip(bitmapChunk.getDataOffset());
        displaySize = new Point();
        try {
          // The first pass decodes bounds only, filling outWidth and outHeight so the sample size
          // can be chosen; the stream is then reopened because that pass consumed it.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeStream(info, null, options);
          displaySize.set(options.outWidth, options.outHeight);
        } finally {
          try {
            info.close();
          } catch (IOException ignore) {
          }
        }
        info = new FileInputStream(getFilePath());
        info.skip(bitmapChunk.getDataOffset());
        try {
          // inSampleSize comes from the image cache size and these bounds; each OutOfMemoryError
          // below doubles it, e.g. 2 then 4, halving width and height again on each retry.
          options.inSampleSize = AppUtils.calculateInSampleSize(ClarisketchApplication.getImageCacheSize(), options);
          options.inJustDecodeBounds = false;
          Bitmap bitmap;
          // Retry with a coarser sample size until the bitmap fits in memory.
          while (true) {
            try {
              bitmap = BitmapFactory.decodeStream(info, null, options);
              break;
            } catch (OutOfMemoryError error) {
              options.inSampleSize *= 2;
              // decode again from the image's start
              info.close();
              info = new FileInputStream(getFilePath());
              info.skip(bitmapChunk.getDataOffset());
            }
          }
          return bitmap;
        } finally {
          try {
            info.close();
          } catch (IOException ignore) {
          }
        }
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Empties the chunk list and drops the sketch chunk, so isOpen reports false until the next
   * load.
   */
  public void clear() {
    chunks.clear();
    sketchDataChunk = null;
  }

  public void save() throws IOException {
    write(false);
  }

  /**
   * Does nothing when no copy was made or the file is already gone.
   */
  public void deleteCopy() {
    if (path != null) {
      File file = new File(path);
      if (file.exists()) {
        file.delete();
      }
    }
  }

  /**
   * BitmapFactory returns null when the preview bytes can't be decoded.
   */
  public Bitmap readThumbnail() throws IOException {
    RandomAccessFile input = new RandomAccessFile(getFilePath(), "r");
    try {
      byte[] data = previewChunk.read(input);
      return BitmapFactory.decodeByteArray(data, 0, data.length);
    } finally {
      try {
        input.close();
      } catch (IOException ignore) {
      }
    }
  }

  public byte[] readDrawingBytes() throws IOException {
    if (!isOpen()) {
      throw new Error("Document was not open.");
    }
    RandomAccessFile input = new RandomAccessFile(getFilePath(), "r");
    try {
      return sketchDataChunk.read(input);
    } finally {
      try {
        input.close();
      } catch (IOException ignore) {
      }
    }
  }

  /**
   * Reserving under the same monitor that nextChunkId takes means two callers can't get the same
   * id; the nested lock is reentrant.
   */
  public int allocateId() {
    synchronized (reservedIds) {
      int Id = nextChunkId();
      reservedIds.add(Id);
      return Id;
    }
  }

  public boolean isOpen() {
    return chunks != null && (sketchDataChunk != null || chunks.size() > 0);
  }

  public List<HeaderView> getPictures() {
    List<HeaderView> container = new ArrayList<HeaderView>();
    for (Chunk chunk : chunks) {
      if (chunk instanceof HeaderView) {
        container.add((HeaderView) chunk);
      }
    }
    return container;
  }

  /**
   * Sums end minus start over all timed chunks, e.g. clips 0 to 3000 and 3000 to 5000 give 5000;
   * throws Error when not open.
   */
  public int totalSize() {
    int total = 0;
    if (!isOpen()) {
      throw new Error("Document is not open");
    }
    for (HeaderView picture : getPictures()) {
      total += picture.getEndTime() - picture.getStartTime();
    }
    return total;
  }

  @Override
  public int getIndexSize() {
    return index.getVersion();
  }

  public void upgradeVersion() {
    index.upgradeVersion();
  }

  public DocumentInfo getInfo() {
    // A new DocumentInfo each call, filled field by field from the header getters as paired below.
    DocumentInfo info = new DocumentInfo();
    info.title = getName();
    info.ownerId = getLocation();
    info.sharedId = getTitle();
    info.subtitle = getComment();
    info.flags = getSize();
    info.badgeCount = getFrameWidth();
    info.privacy = getVersion();
    return info;
  }

}
