package com.p20.montage.ui.screens

/** 相册访问级别 */
enum class GalleryAccess { NONE, PARTIAL, FULL }
