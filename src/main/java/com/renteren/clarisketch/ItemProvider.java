/*
 * Source from which a caller obtains an ImageItem.
 */
package com.renteren.clarisketch;

public interface ItemProvider {
	ImageItem getItem();
}
