package com.renteren.storage;

/**
 * Thrown when a stored file does not match the expected header signature.
 */
public class InvalidHeaderException extends Exception { }
