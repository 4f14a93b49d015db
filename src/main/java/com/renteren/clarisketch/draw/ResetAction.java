/*
 * Marker DrawAction with no state; its inherited type remains None.
 */
package com.renteren.clarisketch.draw;

public class ResetAction extends DrawAction {
}
