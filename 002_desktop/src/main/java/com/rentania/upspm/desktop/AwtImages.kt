/*
 * Decodes an image file into an ArgbImage of packed pixels; shot bundles a screenshot's raw bytes,
 * an extension-based MIME type and those pixels into a BacsReader.Shot.
 */
package com.rentania.upspm.desktop

import com.rentania.upspm.core.generex.ArgbImage
import com.rentania.upspm.core.generex.BacsReader
import java.io.File
import javax.imageio.ImageIO

object AwtImages {
    fun read(f: File): ArgbImage {
        val img = ImageIO.read(f) ?: error("Could not decode ${f.name}")
        // getRGB with scansize equal to width yields a fresh row-major array, one ARGB int per
        // pixel.
        return ArgbImage(img.width, img.height, img.getRGB(0, 0, img.width, img.height, null, 0, img.width))
    }

    fun shot(f: File): BacsReader.Shot {
        require(f.isFile) { "No such screenshot ${f.path}" }
        val bytes = f.readBytes()
        // Any name not ending in .png, in any case, is labelled JPEG.
        val mime = if (f.name.endsWith(".png", true)) "image/png" else "image/jpeg"
        return BacsReader.Shot(bytes, mime, read(f))
    }
}
