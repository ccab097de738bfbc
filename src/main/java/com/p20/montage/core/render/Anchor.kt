/*
 * Names nine placement positions as a three-by-three grid, declared row by row starting from
 * top-left.
 */
package com.p20.montage.core.render

enum class Anchor {
    TOP_LEFT, TOP_CENTER, TOP_RIGHT,
    CENTER_LEFT, CENTER, CENTER_RIGHT,
    BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT,
}
