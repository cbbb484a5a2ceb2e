package com.rentania.upspm.core.visit

import java.io.File
import java.security.MessageDigest

/** The files kept in a visit's folder: safe relative paths and their digests. */
object VisitFiles {

    /** Hex SHA-256 of [bytes]. */
    fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A path inside a visit folder: relative, "/"-separated, with no "..", "." or empty part. */
    fun validPath(rel: String): Boolean {
        // Rejects absolute paths, backslashes, drive or stream colons, and NUL.
        if (rel.isBlank() || rel.startsWith("/") || rel.contains('\\') || rel.contains(':') || rel.contains('\u0000')) return false
        // Empty parts are rejected too, so "a//b" and a trailing "/" fail.
        return rel.split('/').all { it.isNotEmpty() && it != "." && it != ".." }
    }

    /** Every file under [dir] with its size and digest, paths relative to [dir], sorted. */
    fun list(dir: File): List<VisitFileInfo> =
        if (!dir.isDirectory) emptyList()
        else dir.walkTopDown().filter { it.isFile }
            .map { f ->
                VisitFileInfo(f.relativeTo(dir).invariantSeparatorsPath, f.length(), sha256(f.readBytes()))
            }
            .sortedBy { it.path }
            .toList()
}
