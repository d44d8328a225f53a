/*
 * Stand-in for the DiscreteScrollView library's orientation enum
 * (com.yarolegovich.discretescrollview): the direction the list scrolls in. Not the real library.
 */
package com.yarolegovich.discretescrollview;

public enum DSVOrientation {
    HORIZONTAL,
    VERTICAL
}
