package com.renteren.clarisketch.model;

/**
 * Has no fields or methods, so only its type tells it apart.
 */
public class StubAppearingEvent {
}
