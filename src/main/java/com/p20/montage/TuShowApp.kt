/*
 * Application subclass with no members or overrides.
 */
package com.p20.montage

import android.app.Application

class TuShowApp : Application()
