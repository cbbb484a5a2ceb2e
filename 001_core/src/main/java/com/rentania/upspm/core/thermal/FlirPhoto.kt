package com.rentania.upspm.core.thermal

import com.rentania.upspm.core.visit.Photo
import com.rentania.upspm.core.visit.PhotoKind

/**
 * Fills in a [Photo]'s thermal fields from a FLIR JPEG's embedded readings.
 *
 * When a FLIR image is opened, [FlirJpeg] reads the camera's own numbers out of the
 * file's metadata; this turns those into the photo's `ir*` fields so the image is
 * tagged instead of showing up as a plain photo. It touches only those fields,
 * [Photo.kind] and the photo's time; nothing else about the photo changes.
 */
object FlirPhoto {

    /**
     * Returns [p] with its thermal fields set from [info], its [Photo.kind] made
     * [PhotoKind.INFRARED], and its time set to the camera's capture time. The photo
     * keeps its own time only when the camera recorded none. Temperatures are rounded
     * to one decimal, emissivity to two.
     */
    fun tag(p: Photo, info: FlirJpeg.Info): Photo =
        p.copy(
            kind = PhotoKind.INFRARED,
            takenAt = info.takenAt.ifBlank { p.takenAt },
            irMaxC = info.maxC?.tenth(),
            irMinC = info.minC?.tenth(),
            irSpotC = info.spotC?.tenth(),
            irCamera = info.camera,
            irEmissivity = info.emissivity?.let { (it * 100).let(Math::round) / 100.0 },
        )

    /**
     * Reads the camera's readings from [bytes] ([FlirJpeg.read]) and, when the photo
     * is a FLIR one, returns it tagged; otherwise returns [p] unchanged.
     */
    fun fromBytes(p: Photo, bytes: ByteArray): Photo {
        // A null from the reader means the bytes carry no FLIR readings, so the photo comes back
        // untouched rather than being marked infrared with empty fields.
        val info = FlirJpeg.read(bytes) ?: return p
        return tag(p, info)
    }

    /**
     * Rounds half up to one decimal, e.g. 72.46 becomes 724.6, rounds to 725, then 72.5;
     * Math.round on a Double gives a Long, so the division by 10.0 brings it back to a Double.
     */
    private fun Double.tenth(): Double = Math.round(this * 10) / 10.0
}
