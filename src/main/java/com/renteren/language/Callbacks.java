/*
 * Empty interface that declares no methods.
 */
package com.renteren.language;

public interface Callbacks {
}
