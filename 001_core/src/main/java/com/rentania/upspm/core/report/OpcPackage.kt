package com.rentania.upspm.core.report

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * An Office Open XML package (.docx, .xlsx) held in memory: its parts by name, in the order they
 * were read or added. Part names are the zip entry names, without a leading slash.
 */
class OpcPackage private constructor(val parts: MutableMap<String, ByteArray>) {

    /**
     * Insertion order is kept, and toBytes writes the parts in that order.
     */
    constructor() : this(LinkedHashMap())

    fun has(name: String): Boolean = parts.containsKey(name)

    /** The raw bytes of a part; throws when the package has no such part. */
    fun part(name: String): ByteArray =
        parts[name] ?: throw NoSuchElementException("No part $name in the package")

    /** A part's text, read as UTF-8 (a byte-order mark is dropped). */
    fun text(name: String): String = String(part(name), Charsets.UTF_8).removePrefix("\uFEFF")

    fun put(name: String, text: String) {
        parts[name] = text.toByteArray(Charsets.UTF_8)
    }

    fun put(name: String, bytes: ByteArray) {
        parts[name] = bytes
    }

    /** The package as a zip: [Content_Types].xml first, the other parts in their order. */
    fun toBytes(): ByteArray {
        val bos = ByteArrayOutputStream()
        ZipOutputStream(bos).use { zip ->
            val names = parts.keys.sortedBy { if (it == CONTENT_TYPES) 0 else 1 }
            for (name in names) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(parts.getValue(name))
                zip.closeEntry()
            }
        }
        return bos.toByteArray()
    }

    companion object {
        private const val CONTENT_TYPES = "[Content_Types].xml"

        /**
         * Reads a package from its zip bytes. Input that is not a zip, or a zip without
         * [Content_Types].xml, is refused with an [IllegalArgumentException].
         */
        fun read(bytes: ByteArray): OpcPackage {
            val parts = LinkedHashMap<String, ByteArray>()
            try {
                ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                    while (true) {
                        val e = zip.nextEntry ?: break
                        // Directory entries are skipped, and a leading slash is dropped so that
                        // names match. A repeated name keeps the last entry's bytes.
                        if (!e.isDirectory) parts[e.name.removePrefix("/")] = zip.readBytes()
                        zip.closeEntry()
                    }
                }
            } catch (e: java.io.IOException) {
                throw IllegalArgumentException("Not an Office document (unreadable zip: ${e.message})", e)
            }
            // ZipInputStream reads input that is not a zip as having no entries rather than
            // throwing, so no parts means not a zip.
            if (parts.isEmpty()) throw IllegalArgumentException("Not an Office document (not a zip file)")
            if (CONTENT_TYPES !in parts)
                throw IllegalArgumentException("Not an Office document (no [Content_Types].xml)")
            return OpcPackage(parts)
        }
    }
}
