/*
 * Empty marker interface: it declares no methods, so implementing it adds only a type.
 */
package com.renteren.clarisketch.media;

public interface Tag {
}
