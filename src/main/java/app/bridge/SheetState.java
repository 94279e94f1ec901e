/*
 * Sheet modes that drags, taps and focus changes switch between.
 */
package app.bridge;

public enum SheetState {
    COMPACT, EXPANDED
}
