/*
 * Supplies an image repository whose three loaders each return null, plus a string decoder that
 * XORs each character with a key table built on first call.
 */
package image

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import com.netflix.imageloader.ImageRepository

/**
 * An [ImageRepository] for inspection mode that loads no images.
 */
internal class InspectionImageRepository : ImageRepository {
    override suspend fun a(url: String): Bitmap? {
        return null
    }

    override suspend fun b(url: String): Bitmap? {
        return null
    }

    override suspend fun c(url: String): ImageBitmap? {
        return null
    }

    companion object {
        /** Key table for [decode], built on first use. */
        @JvmField
        var decodeKeys: CharArray? = null

        /**
         * Character i of s is XORed with key i, so applying decode twice with the same table
         * restores the input; inputs longer than 32767 characters index past the table and throw.
         */
        @JvmStatic
        fun decode(s: String): String {
            var keys = decodeKeys
            if (keys == null) {
                keys = CharArray(32767)
                decodeKeys = keys
                // Each key depends on the previous key and its index, and the % 63 keeps every key
                // in 0..62, so only the low six bits of a character can change.
                var value = 3
                for (index in 0 until 32767) {
                    value = (value + (value xor index) + 72) % 63
                    keys[index] = value.toChar()
                }
            }
            val result = CharArray(s.length)
            val chars = s.toCharArray()
            for (index in 0 until s.length) {
                result[index] = (chars[index].code xor keys[index].code).toChar()
            }
            return String(result)
        }
    }
}
