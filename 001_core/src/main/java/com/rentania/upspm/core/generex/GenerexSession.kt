package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.GenerexCapture
import com.rentania.upspm.core.visit.Visit
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json

/** Persisted capture state: the pending review session and the accepted baseline. */
object GenerexSession {
    const val FILE = "generex-review.json"
    const val ACCEPTED = "generex-accepted.json"

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Missing, unreadable or malformed files all yield null.
     */
    fun read(f: File): GenerexPending? =
        runCatching { json.decodeFromString(GenerexPending.serializer(), f.readText()) }.getOrNull()

    fun write(f: File, p: GenerexPending) {
        f.writeText(json.encodeToString(GenerexPending.serializer(), p))
    }

    /** Next free numbered capture path under generex/, skipping files that already exist. */
    fun shotPath(dir: File, stamp: String, first: Int, png: Boolean, prefix: String = "shot"): String {
        val ext = if (png) "png" else "jpg"
        var n = first
        // Counting up from first, so an existing file is never overwritten.
        while (true) {
            val rel = "generex/$prefix-$stamp-$n.$ext"
            if (!File(dir, rel).exists()) return rel
            n++
        }
    }

    /**
     * Lowercase hex, two characters per byte, 64 characters in all.
     */
    fun digest(f: File): String = MessageDigest.getInstance("SHA-256")
        .digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    /**
     * Reopen an accepted capture for review, or null when nothing was accepted.
     * The accepted baseline's review is reused only when it still matches the
     * capture's shots and has nothing unread.
     */
    fun reopen(v: Visit, accepted: GenerexPending?, now: String): GenerexPending? {
        val cap = v.generexCapture
        if (cap.acceptedAt.isBlank() || cap.shots.isEmpty()) return null
        // A baseline from another visit, or whose shot list differs in content or order, is
        // ignored.
        val acc = accepted?.takeIf { it.visitId == v.id && it.shots == cap.shots }
        return if (acc?.review != null && acc.unread == 0) acc.copy(createdAt = now, reopened = true)
        else GenerexPending(
            visitId = v.id,
            shots = cap.shots,
            fromPhotos = acc?.fromPhotos ?: emptyList(),
            review = null,
            createdAt = now,
            reopened = true,
        )
    }

    /**
     * Accept the current draft: write the reviewed screens as the capture files
     * and record the baseline they now match. Drops stale extraction files so
     * the folder holds exactly what is kept.
     */
    fun acceptFiles(
        dir: File, v: Visit, p: GenerexPending, review: GenerexScreens.Review,
        pics: GenerexScreens.Pictures?, now: String,
    ): Pair<GenerexPending, GenerexCapture> {
        // Screens beyond the reviewed reads are not kept; shots are matched to reads by position.
        val read = p.shots.take(review.reads.size)
        File(dir, "generex").mkdirs()
        val tables = pics?.tables?.mapIndexed { i, img ->
            val rel = "generex/values-${i + 1}.png"
            File(dir, rel).writeBytes(BacsImage.png(img))
            rel
        }.orEmpty()
        val info = pics?.takeIf { it.info != null }?.let {
            File(dir, "generex/info.png").writeBytes(BacsImage.png(it.info!!)); "generex/info.png"
        }.orEmpty()
        // A file counts as kept when it is a read shot, a table image or the info image;
        // everything else under generex/ is deleted.
        val keep = (read + tables + info).toSet()
        (v.generexCapture.files + p.shots)
            .filter { it.startsWith("generex/") && it !in keep }
            .forEach { File(dir, it).delete() }
        // With no info picture, an info.png left from an earlier acceptance would otherwise
        // survive.
        if (info.isBlank()) File(dir, "generex/info.png").delete()
        val acc = GenerexPending(v.id, shots = read, fromPhotos = p.fromPhotos,
            review = review, createdAt = now)
        // The capture is still returned when the baseline cannot be saved, so a later reopen just
        // builds a fresh session.
        runCatching { write(File(dir, ACCEPTED), acc) }   // failures are ignored
        return acc to GenerexCapture(read, tables, info)
    }

    /**
     * Cancel the session. A draft that is not reopened and still holds all its
     * reviewed shots keeps them and deletes the unused later ones; otherwise all
     * unused shots are dropped. Returns the surviving session, or null when
     * everything was dropped.
     */
    fun cancel(dir: File, p: GenerexPending, used: Set<String>): GenerexPending? {
        // Keeping needs at least as many shots as reads; reopened sessions always fall through to
        // a full drop.
        val review = p.review?.takeIf { !p.reopened && p.shots.size >= it.reads.size }
        if (review == null) { drop(dir, p, used); return null }
        p.shots.drop(review.reads.size).filter { it !in used }
            .forEach { File(dir, it).delete() }
        // Photos still unread are removed from fromPhotos so the survivor only lists photos it has
        // read.
        return p.copy(shots = p.shots.take(review.reads.size),
            fromPhotos = p.fromPhotos - p.unreadPhotos.toSet(), unreadPhotos = emptyList())
    }

    /** Delete the session's shots that are not in use. */
    fun drop(dir: File, p: GenerexPending, used: Set<String>) {
        p.shots.filter { it !in used }.forEach { File(dir, it).delete() }
    }
}
