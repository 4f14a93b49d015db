/*
 * Reads and writes the fixed 32-byte header at the start of a storage file: a six-byte signature,
 * a short format version, then modified time, created time and checkpoint as longs. Reading and
 * writing use the same field order, and both seek to offset 0 first.
 */
package com.renteren.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class FileHeader {
  public static int size = 32;
  private final byte[] magic = new byte[] { 'C', 'l', 'a', 's', 'k', '@' };
  private final int latestVersion = 2;
  private final int supportedVersions[] = { 1, 2 };
  private short formatVersion = (short)latestVersion;
  private long createdTime;
  private long modifiedTime;
  private long checkpoint = 0;

  public FileHeader() {
    createdTime = Calendar.getInstance().getTimeInMillis();
    modifiedTime = createdTime;
  }

  /**
   * A signature mismatch throws before anything else is read, while the version is checked only
   * after every field has been read.
   */
  public FileHeader(RandomAccessFile file) throws InvalidHeaderException,
      UnsupportedVersionException, IOException {
    file.seek(0);
    byte headMagic[] = new byte[magic.length];
    file.read(headMagic, 0, magic.length);
    for (int i = 0; i < magic.length; i++) {
      if (headMagic[i] != magic[i])
        throw new InvalidHeaderException();
    }
    formatVersion = file.readShort();
    modifiedTime = file.readLong();
    createdTime = file.readLong();
    checkpoint = file.readLong();
    if (!isSupportedVersion(formatVersion))
      throw new UnsupportedVersionException(formatVersion);
  }

  private boolean isSupportedVersion(int version) {
    boolean res = false;
    for (int v : supportedVersions) {
      if (version == v)
        res = true;
    }
    return res;
  }

  public long getCheckpoint() {
    return checkpoint;
  }

  /**
   * Sets the same checkpoint field that getCheckpoint returns and write stores.
   */
  public void setPreviewOffset(long checkpoint) {
    this.checkpoint = checkpoint;
  }

  public void write(RandomAccessFile file) throws IOException {
    file.seek(0);
    file.write(magic);
    file.writeShort(formatVersion);
    file.writeLong(modifiedTime);
    file.writeLong(createdTime);
    file.writeLong(checkpoint);
  }

  public int getVersion() {
    return formatVersion;
  }

  /**
   * Changes only the version held in memory; write must be called to store it.
   */
  public void upgradeVersion() {
    formatVersion = (short)latestVersion;
  }
}
