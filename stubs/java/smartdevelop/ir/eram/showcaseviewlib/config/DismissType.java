/*
 * Stand-in for the showcase view library's dismiss setting
 * (smartdevelop.ir.eram.showcaseviewlib.config): which touch dismisses a guide. Not the real
 * library.
 */
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    /** A touch outside the guide's message box. */
    outside,
    /** A touch anywhere. */
    anywhere,
    /** A touch on the target view. */
    targetView
}
