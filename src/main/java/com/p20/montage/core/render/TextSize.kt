/*
 * Three size steps, each with a fractional factor; L's factor is about 1.7 times S's.
 */
package com.p20.montage.core.render

enum class TextSize(val factor: Float) {
    S(0.026f), M(0.034f), L(0.044f),
}
