/*
 * A plain row and column pair with public mutable fields.
 */
package com.renteren.storage;

public class Cell {
  public int row;
  public int column;
}
