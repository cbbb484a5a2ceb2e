package com.rentania.upspm.core.visit

import com.rentania.upspm.core.time.Stamps
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Reconciles photos (and the readings they carry) between two copies of a
 * visit, and finds photo and generex files that are missing on disk.
 *
 * Every photo carries:
 *
 * - [Photo.editedAt] — the last metadata change. When two copies of a
 *   photo meet, the entry edited later wins.
 * - [Photo.device] — which device last edited it; may be empty.
 */
object PhotoSync {

    /**
     * Defaults are written and nulls left out, so equal states always encode to the same bytes and
     * hash the same; the hash depends on field and list order.
     */
    private val json = Json {
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * What photo sync exchanges for [v]: its photos, its deletions, the
     * `"readings"` suggestions of listed photos, and the generex capture
     * when it has files.
     */
    fun stateOf(v: Visit): State {
        // Only readings whose source photo is in this state are sent, so a reading never arrives
        // without its photo.
        val photoIds = v.photos.map { it.id }.toSet()
        return State(
            photos = v.photos,
            deletedPhotoIds = v.deletedPhotoIds,
            readings = v.suggestions.filter {
                it.kind == "readings" && it.source in photoIds
            },
            generex = v.generexCapture.takeIf { it.files.isNotEmpty() },
        )
    }

    /** SHA-256 of the JSON form of [s]. */
    fun hash(s: State): String = VisitFiles.sha256(
        json.encodeToString(State.serializer(), s).toByteArray(),
    )

    /**
     * Whether two entries of the same photo agree on their content, leaving
     * out the synchronisation metadata ([Photo.editedAt], [Photo.device])
     * and the data that [newer] carries over from either side.
     */
    fun sameContent(a: Photo, b: Photo): Boolean =
        a.kind == b.kind &&
            a.caption == b.caption &&
            a.temperatureC == b.temperatureC &&
            a.inReport == b.inReport &&
            a.aiReadAt == b.aiReadAt &&
            a.file == b.file &&
            a.enhancedFile == b.enhancedFile &&
            a.useOriginal == b.useOriginal &&
            a.aiFile == b.aiFile &&
            a.useClassic == b.useClassic

    /**
     * Joins this device's [mine] with the pulled [theirs] into one visit.
     *
     * - The union of both deletion lists always applies.
     * - A photo present on both sides is combined by [newer]; the entry
     *   with the later [Photo.editedAt] wins, on equal stamps [mine] wins.
     * - Photos new to [mine] are appended in the other side's order, so a
     *   merge never reshuffles entries nobody touched.
     * - `"readings"` suggestions travel with their photo, unless [mine]
     *   already has one for that photo or has read it itself.
     * - [GenerexCapture] is taken as a whole when the other side carries
     *   files and its acceptedAt sorts after this side's.
     *
     * [assume] is the zone a zone-less stamp is read in.
     *
     * Returns [mine] itself when nothing changes.
     */
    fun merge(mine: Visit, theirs: State, assume: ZoneId = ZoneOffset.UTC): Visit {
        // Deletions are sticky: the union keeps this side's order first, so a photo deleted on
        // either device stays deleted and is never revived by the other side's list.
        val deleted = (mine.deletedPhotoIds + theirs.deletedPhotoIds).distinct()
        val gone = deleted.toSet()

        val theirsById = theirs.photos.associateBy { it.id }
        val mineById = mine.photos.associateBy { it.id }
        val synced = mine.photos.filter { it.id !in gone }.map { m ->
            theirsById[m.id]?.let { t -> newer(m, t, assume) } ?: m
        }
        // A photo appears at most once even when the other side lists an id twice; the first entry
        // of that id is kept, and ids deleted on either side are skipped.
        val fresh = theirs.photos.filter { it.id !in gone && it.id !in mineById }
            .distinctBy { it.id }
        val photos = synced + fresh
        val kept = photos.map { it.id }.toSet()

        // A reading merges like its photo: `mine` wins whenever it already
        // has one for the same photo.
        val haveReadings = mine.suggestions.asSequence()
            .filter { it.kind == "readings" }
            .map { it.source }
            .toSet()
        val suggestionIds = mine.suggestions.map { it.id }.toSet()
        // Each photo gains at most one incoming reading, the first listed for it, and only when
        // the photo survived the merge, mine holds no reading for it and mine has not recorded an
        // AI read of its own.
        val incoming = theirs.readings.filter {
            it.kind == "readings" && it.source in kept &&
                it.id !in suggestionIds &&
                it.source !in haveReadings &&
                mineById[it.source]?.aiReadAt.isNullOrBlank()
        }.distinctBy { it.source }

        // The generex capture is one unit: it is taken as a whole from the
        // other side when that side carries files and its acceptedAt
        // compares greater as a string.
        val theirCapture = theirs.generex?.takeIf {
            // acceptedAt is compared as a plain string here, not through Stamps, so an empty local
            // value loses to any non-empty one and mixed stamp spellings order by text.
            it.files.isNotEmpty() && it.acceptedAt > mine.generexCapture.acceptedAt
        }

        // Returning mine itself lets a caller detect a no-op merge by identity and skip saving or
        // re-uploading it.
        if (photos == mine.photos && deleted == mine.deletedPhotoIds &&
            incoming.isEmpty() && theirCapture == null
        ) return mine
        return mine.copy(
            photos = photos,
            deletedPhotoIds = deleted,
            suggestions = mine.suggestions + incoming,
            generexCapture = theirCapture ?: mine.generexCapture,
        )
    }

    /** [merge] against the sync state of the visit [theirs]. */
    fun merge(mine: Visit, theirs: Visit, assume: ZoneId = ZoneOffset.UTC): Visit =
        merge(mine, stateOf(theirs), assume)

    /**
     * Combines two entries of one photo: the entry with the later
     * [Photo.editedAt] is the base, stamped with the later of both stamps.
     * On equal stamps [m] is the base.
     */
    private fun newer(m: Photo, t: Photo, assume: ZoneId): Photo {
        // later is strict, so on equal instants m is the base; the merge stays stable when both
        // sides carry the same stamp.
        val winner = if (later(t.editedAt, m.editedAt, assume)) t else m
        return winner.copy(
            // A reading that has been done survives from either side.
            aiReadAt = latest(m.aiReadAt, t.aiReadAt, assume),
            editedAt = latest(m.editedAt, t.editedAt, assume),
            // The first known device stays; a blank one takes the other side's.
            device = m.device.ifBlank { t.device },
            takenAt = m.takenAt.ifBlank { t.takenAt },
            // Derived files and their thermal data follow the winner, or
            // survive from either side when the winner has none.
            enhancedFile = winner.enhancedFile ?: m.enhancedFile ?: t.enhancedFile,
            aiFile = winner.aiFile ?: m.aiFile ?: t.aiFile,
            irMaxC = winner.irMaxC ?: m.irMaxC ?: t.irMaxC,
            irMinC = winner.irMinC ?: m.irMinC ?: t.irMinC,
            irSpotC = winner.irSpotC ?: m.irSpotC ?: t.irSpotC,
            irCamera = winner.irCamera ?: m.irCamera ?: t.irCamera,
            irEmissivity = winner.irEmissivity ?: m.irEmissivity ?: t.irEmissivity,
        )
    }

    /**
     * [a] strictly after [b]; equal evaluates false. A parseable stamp is
     * after an unparseable one; two unparseable stamps compare as strings.
     */
    fun later(a: String, b: String, assume: ZoneId): Boolean {
        val ta = Stamps.instant(a, assume)
        val tb = Stamps.instant(b, assume)
        return when {
            // With neither side parseable the plain string order decides, so the outcome does not
            // depend on argument order unless both strings are equal.
            ta == null && tb == null -> a > b
            ta == null -> false
            tb == null -> true
            else -> ta > tb
        }
    }

    /**
     * The later of two stamps; parseable ones beat unparseable, equal
     * instants keep the zoned spelling.
     */
    private fun latest(a: String, b: String, assume: ZoneId): String = when {
        // Both directions are checked before the tie-break, so latest(a, b) and latest(b, a)
        // return the same string unless both are unzoned or both zoned spellings of one instant.
        later(b, a, assume) -> b
        later(a, b, assume) -> a
        // On the same instant the zoned spelling is the more specific one,
        // so both sides settle on the same stamp regardless of pair order.
        !zoned(a) && zoned(b) -> b
        else -> a
    }

    /**
     * Whether [s] is a parseable stamp that is not a bare local date-time,
     * i.e. it carries a zone or offset.
     */
    private fun zoned(s: String): Boolean =
        Stamps.instant(s) != null && runCatching { LocalDateTime.parse(s.trim()) }.isFailure

    /**
     * Converts the zone-less [Photo.editedAt] of [incoming] photos to UTC,
     * reading it in [zone], when it differs from the entry with the same id
     * in [stored]. Stamps that are blank, zoned, unchanged or do not convert
     * are left as they are.
     */
    fun arrived(incoming: List<Photo>, stored: List<Photo>, zone: ZoneId): List<Photo> {
        // A stamp already stored unchanged is not converted again, so a repeated arrival leaves it
        // untouched.
        val byId = stored.associateBy { it.id }
        return incoming.map { p ->
            if (p.editedAt.isNotBlank() && !zoned(p.editedAt) &&
                byId[p.id]?.editedAt != p.editedAt
            ) {
                // Stamps.toUtc returning an empty string is taken as a failed conversion, and the
                // photo keeps its original stamp.
                Stamps.toUtc(p.editedAt, zone)
                    .takeIf { it.isNotEmpty() }
                    ?.let { p.copy(editedAt = it) } ?: p
            } else {
                p
            }
        }
    }

    /**
     * Takes [incoming] as the new visit, reconciled against [before]:
     *
     * - A photo of [before] missing from [incoming] counts as deleted when
     *   it has no device stamp; otherwise it is kept and appended, together
     *   with its `"readings"` suggestions.
     * - A photo on both sides keeps [before]'s entry when that has a device
     *   stamp or the same content; otherwise the incoming entry is stamped
     *   [now] with an empty device.
     */
    fun mergeLegacy(before: Visit, incoming: Visit, now: String): Visit {
        val incomingIds = incoming.photos.map { it.id }.toSet()
        // A photo dropped by the incoming visit counts as deleted only if no device ever stamped
        // it; a device-stamped photo is kept so an older writer cannot erase a synced edit.
        val deleted = (
            before.deletedPhotoIds +
                before.photos.filter { it.id !in incomingIds && it.device.isBlank() }.map { it.id }
            ).distinct()
        val gone = deleted.toSet()
        val beforeById = before.photos.associateBy { it.id }
        val kept = incoming.photos.filter { it.id !in gone }.map { p ->
            val b = beforeById[p.id]
            when {
                b == null -> p
                // A device-stamped entry is trusted over the incoming one, whose edits are
                // discarded for that photo.
                b.device.isNotBlank() -> b
                sameContent(p, b) -> b
                else -> p.copy(editedAt = now, device = "")
            }
        }
        val extra = before.photos.filter { it.id !in incomingIds && it.id !in gone }
        val extraIds = extra.map { it.id }.toSet()
        val incomingSuggestions = incoming.suggestions.map { it.id }.toSet()
        // Readings of the kept-back photos come along unless incoming already has a suggestion
        // with the same id.
        val readings = before.suggestions.filter {
            it.kind == "readings" && it.source in extraIds && it.id !in incomingSuggestions
        }
        return incoming.copy(
            photos = kept + extra,
            deletedPhotoIds = deleted,
            suggestions = incoming.suggestions + readings,
        )
    }

    /**
     * Stamps [now] on every photo of [after] whose content changed against
     * [before] while its [Photo.editedAt] stayed the same. Returns [after]
     * itself when nothing needed a stamp.
     */
    fun stamp(before: Visit, after: Visit, now: String): Visit {
        // The same list instance means no photo was touched, so the per-photo comparison is
        // skipped.
        if (before.photos === after.photos) return after
        val old = before.photos.associateBy { it.id }
        var changed = false
        val photos = after.photos.map { p ->
            val o = old[p.id]
            // A photo whose editedAt was already moved by the edit keeps it; only content changes
            // that left the stamp alone are stamped, and new photos are left as they are.
            if (o != null && p.editedAt == o.editedAt && !sameContent(o, p)) {
                changed = true
                p.copy(editedAt = now)
            } else {
                p
            }
        }
        return if (changed) after.copy(photos = photos) else after
    }

    /** Removes photo [id], records its deletion and drops its readings. */
    fun remove(v: Visit, id: String): Visit = v.copy(
        photos = v.photos.filter { it.id != id },
        deletedPhotoIds = (v.deletedPhotoIds + id).distinct(),
        suggestions = v.suggestions.filterNot { it.kind == "readings" && it.source == id },
    )

    /**
     * Photos of [v] with a valid file name whose file is absent or empty in
     * [dir]; with [printedOnly] only printed photos are checked.
     */
    fun missingFiles(dir: File, v: Visit, printedOnly: Boolean = false): List<Photo> =
        v.photos.filter {
            (!printedOnly || it.printed) &&
                FileStore.validPhotoFile(it.file) &&
                FileStore.photoFile(dir, it.file)?.let { f -> f.isFile && f.length() > 0L } != true
        }

    /**
     * Distinct `photos/` paths (original, enhanced and AI files) referenced
     * by [v] whose file is absent or empty in [dir].
     */
    fun missingPaths(dir: File, v: Visit): List<String> =
        v.photos.flatMap { listOfNotNull(it.file, it.enhancedFile, it.aiFile) }
            .distinct()
            .filter {
                // Only paths under photos/ are checked; other prefixes are never reported as
                // missing.
                it.startsWith("photos/") &&
                    FileStore.validPhotoFile(it) &&
                    FileStore.photoFile(dir, it)?.let { f -> f.isFile && f.length() > 0L } != true
            }

    /** `generex/` files of [v]'s capture that are absent or empty in [dir]. */
    fun missingGenerexFiles(dir: File, v: Visit): List<String> =
        v.generexCapture.files.filter {
            // Paths are checked with VisitFiles.validPath before they are resolved against dir.
            VisitFiles.validPath(it) &&
                it.startsWith("generex/") &&
                !File(dir, it).let { f -> f.isFile && f.length() > 0L }
        }

    /** The part of a visit that photo sync exchanges between devices. */
    @Serializable
    data class State(
        val photos: List<@Serializable(with = PhotoJson::class) Photo> = emptyList(),
        val deletedPhotoIds: List<String> = emptyList(),
        val readings: List<Suggestion> = emptyList(),
        val generex: GenerexCapture? = null,
        val devices: Map<String, String>? = null,
    )
}
