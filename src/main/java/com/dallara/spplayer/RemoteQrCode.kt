/*
 * Draws a payload string as a QR code image. The bitmap is built once per payload and then shown
 * on a rounded white backdrop.
 */
package com.dallara.spplayer

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

@Composable
fun RemoteQrCode(
    payload: String,
    modifier: Modifier = Modifier
) {
    // Keyed on payload, so recomposition reuses the bitmap and only a new payload triggers
    // encoding again.
    val qrBitmap = remember(payload) {
        val size = 512
        // Requests a 512 by 512 matrix, so each bit maps to exactly one bitmap pixel below.
        val matrix = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size)
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until size) {
                for (y in 0 until size) {
                    // A set matrix bit is a dark module, and every other pixel is white.
                    setPixel(x, y, if (matrix[x, y]) AndroidColor.BLACK else AndroidColor.WHITE)
                }
            }
        }
    }

    // The white rounded background plus padding keeps a light margin around the code whatever
    // colour sits behind the image.
    Image(
        bitmap = qrBitmap.asImageBitmap(),
        contentDescription = "QR-код подключения",
        modifier = modifier
            .background(Color.White, shape = RoundedCornerShape(20.dp))
            .padding(10.dp)
    )
}
