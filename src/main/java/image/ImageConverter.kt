/*
 * 画像変換: Flutter が自前でデコードできない形式 (HEIC など) かどうかを先頭バイトで判定し、
 * BitmapFactory でデコードして JPEG へ書き出す
 */
package image

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.IOException

object ImageConverter {
    /** JPEG, PNG, GIF, WebP, BMP 以外なら true。ファイルが無ければ例外 */
    fun needsConvert(path: String): Boolean {
        val head = ByteArray(12)
        File(path).inputStream().use { it.read(head) }
        val text = String(head, Charsets.ISO_8859_1)
        val decodable = text.startsWith("\u00FF\u00D8\u00FF") || text.startsWith("\u0089PNG") ||
                text.startsWith("GIF8") || text.startsWith("BM") ||
                (text.startsWith("RIFF") && text.startsWith("WEBP", 8))
        return !decodable
    }

    /** path の画像をデコードし、out へ JPEG で書き出して out を返す。デコードできなければ例外 */
    fun convert(path: String, out: String): String {
        val bitmap = BitmapFactory.decodeFile(path) ?: throw IOException("デコードできない: $path")
        File(out).outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        return out
    }
}
