/*
 * Empty DrawAction subclass; its type field stays at None.
 */
package com.renteren.clarisketch.draw;

public class ClearAction extends DrawAction {
}
