package com.renteren.storage;

/**
 * Thrown when the store version is not supported by this implementation.
 */
public class UnsupportedVersionException extends Exception {
  private short version;
  
  public UnsupportedVersionException(short version) {
    this.version = version;
  }
  
  public short getVersion() {
    return version;
  }
}
