/*
 * DrawAction subclass without fields or overrides, keeping type None.
 */
package com.renteren.clarisketch.draw;

public class NoOpAction extends DrawAction {
}
