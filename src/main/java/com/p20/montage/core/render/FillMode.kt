/*
 * Selects whether ExportSizing scales sources by their smaller or larger ratio.
 */
package com.p20.montage.core.render

enum class FillMode { COVER, CONTAIN }
