/*
 * Mutable holder for an image id, rotation, size, sample size and MIME type.
 */
package com.renteren.language;

public class ImageInfo {
    public int id;
    public int rotation;
    public int width;
    public int height;
    public int sampleSize;
    public String mimeType;
}
