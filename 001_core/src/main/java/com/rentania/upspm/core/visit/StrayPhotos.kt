package com.rentania.upspm.core.visit

/**
 * The photo-stray reconcile. It is pure, so it can be tested off-device. A photo file
 * the app wrote carries the app's own name scheme (`p` + 8 hex chars + `.jpg`). Such a
 * file that the visit neither tracks nor declares lost is a stray. A declared loss is
 * an empty slot this reconcile never fills. Files that don't match the scheme are
 * never touched.
 */
object StrayPhotos {
    /**
     * The anchors and the lowercase-only hex class reject "P1234ABCD.jpg" and "p1234abcd.jpeg".
     */
    private val OWN_NAME = Regex("^p[0-9a-f]{8}[.]jpg$")

    /** Photo-file names from [names] that the visit doesn't track, sorted and without
     *  duplicates. A name counts as tracked if it matches a photo id or a photo file's
     *  base name. Generex-capture files are excluded by their basenames, since they are
     *  not photos. */
    fun find(v: Visit, names: Collection<String>): List<String> {
        // Both the photo id and the file's base name count, so "a/pdeadbeef.jpg" tracks
        // "pdeadbeef" even when its id differs.
        val onVisit = v.photos.map { it.id }.toSet() +
            v.photos.map { it.file.substringAfterLast('/').substringBeforeLast('.') }
        val gone = v.deletedPhotoIds.toSet()
        // Generex names keep their extension, so they are compared against the full file name, not
        // the base name.
        val generex = v.generexCapture.files.map { it.substringAfterLast('/') }.toSet()
        return names
            .filter { OWN_NAME.matches(it) }
            .filter { it !in generex }
            .filter { it.removeSuffix(".jpg") !in onVisit && it.removeSuffix(".jpg") !in gone }
            .distinct()
            .sorted()
    }

    /** User-facing message for the number of photos a reconcile added. */
    fun message(n: Int): String =
        if (n == 1) "1 photo taken while the app was closed was added"
        else "$n photos taken while the app was closed were added"
}
