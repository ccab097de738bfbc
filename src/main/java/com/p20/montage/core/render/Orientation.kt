/*
 * Page orientation carried in RenderParams as a render setting.
 */
package com.p20.montage.core.render

enum class Orientation { PORTRAIT, LANDSCAPE }
