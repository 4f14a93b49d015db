/*
 * Pairs a float value with an int time, both set once in the constructor; only the value has a
 * getter.
 */
package com.renteren.clarisketch.media;

public class TimedValue {

  // DATA MEMBERS
  private float value;
  private int time;

  // ACCESSORS

  public float getValue() {
    return value;
  }

  // INITIALIZE
  public TimedValue(int time, float value) {
    this.time = time;
    this.value = value;
  }

}
