/*
 * Decodes a bitmap from a file path or from an app resource.
 */
package com.pritanor.android.utility

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object SMTCommonUtility {

    fun loadImageFromLocalStorage(path: String): Bitmap? {
        // A missing path or a directory gives null without calling the decoder.
        if (!File(path).isFile) {
            return null
        }
        return BitmapFactory.decodeFile(path)
    }

    fun getBitmapFromResId(context: Context, resId: Int): Bitmap {
        return BitmapFactory.decodeResource(context.resources, resId)
    }
}
