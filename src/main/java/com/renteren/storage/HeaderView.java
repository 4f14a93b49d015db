package com.renteren.storage;

public interface HeaderView {
  long getTimestamp();

  int getPageSize();

  long getLastAccess();

  int getPageCount();

  int getFlags();
}
