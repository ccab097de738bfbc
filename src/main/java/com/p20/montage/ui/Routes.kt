/*
 * Route strings for the destinations that AppRoot registers, shared by the graph and its
 * navigation calls.
 */
package com.p20.montage.ui

object Routes {
    const val IMPORT = "import"
    const val OCR = "ocr"
    const val TEMPLATE = "template"
    const val EDIT = "edit"
    const val DONE = "done"
    const val SETTINGS = "settings"
}
