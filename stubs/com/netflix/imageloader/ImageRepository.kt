// Stand-in for the maker's image repository type.
package com.netflix.imageloader

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap

interface ImageRepository {
    suspend fun a(url: String): Bitmap?
    suspend fun b(url: String): Bitmap?
    suspend fun c(url: String): ImageBitmap?
}
