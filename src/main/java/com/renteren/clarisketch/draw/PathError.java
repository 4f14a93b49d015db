/*
 * Unchecked Error subclass without extra state; serial warning suppressed.
 */
package com.renteren.clarisketch.draw;

@SuppressWarnings("serial")
public class PathError extends Error {

}
