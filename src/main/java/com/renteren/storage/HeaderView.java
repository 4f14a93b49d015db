/*
 * Exposes a data offset, length, page index, and start and end times.
 */
package com.renteren.storage;

public interface HeaderView {
  long getDataOffset();

  int getPageIndex();

  long getLength();

  int getEndTime();

  int getStartTime();
}
