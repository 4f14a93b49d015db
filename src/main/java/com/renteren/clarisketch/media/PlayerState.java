/*
 * Enum of nine named states, from Idle through Recording, AdjustingZero and Encoding.
 */
package com.renteren.clarisketch.media;

public enum PlayerState {
  Idle,
  Loading,
  Creating,
  Playing,
  Loaded,
  Error,
  Recording,
  AdjustingZero,
  Encoding;
}
