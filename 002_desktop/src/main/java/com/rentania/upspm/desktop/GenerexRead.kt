package com.rentania.upspm.desktop

import com.rentania.upspm.core.ai.OpenRouter
import com.rentania.upspm.core.generex.BacsImage
import com.rentania.upspm.core.generex.GenerexScreens
import com.rentania.upspm.core.visit.FileStore
import java.io.File
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Reads Generex battery-checker screenshots (the `generex-read` command).
 *
 * The screenshots are read, the review is printed, and the values pictures,
 * the info picture and the review itself are written to the output directory.
 */
fun cmdGenerexRead(store: FileStore, args: List<String>, client: () -> OpenRouter) {
    val opts = setOf("--unit", "--out")
    // Screenshot paths are every argument that is not a flag and not the value right after --unit
    // or --out; any other flag is dropped but its value is kept as a path.
    val files = args.filterIndexed { i, a -> !a.startsWith("--") && (i == 0 || args[i - 1] !in opts) }
    val images = files.map { File(it) }
    require(images.isNotEmpty()) {
        "usage: pmtool generex-read <screenshot...> [--unit <id>] [--out <dir>]"
    }

    // The expected battery count, from the unit named with --unit: its total
    // quantity, else strings times jars per string.
    val battery = opt(args, "--unit")?.let { store.findUnit(it)?.unit
        ?: error("Unit '$it' not found (use 'pmtool units')") }?.battery
    // A total of zero or less falls back to strings times jars; if that is also zero or less, no
    // count is expected.
    val expected = battery?.let { it.totalQuantity.takeIf { total -> total > 0 } ?: (it.strings * it.jarsPerString).takeIf { total -> total > 0 } }
    // Without --out, output goes to a generex-read folder beside the first screenshot, e.g.
    // /scans/a.png gives /scans/generex-read.
    val out = File(opt(args, "--out") ?: File(images[0].absoluteFile.parentFile, "generex-read").path)
    out.mkdirs()
    val shots = images.map { AwtImages.shot(it) }
    println("Reading ${shots.size} screenshot(s) with google/gemini-4-argon" +
        (if (expected != null) ", expecting $expected batteries" else "") + "...")
    val review = GenerexScreens.read(client(), shots, expected)
    val pics = GenerexScreens.pictures(review, shots)

    // What was found, to read the pictures against the screenshots.
    println(GenerexScreens.text(review.page))
    review.reads.forEachIndexed { i, shotReads ->
        shotReads.forEachIndexed { track, r ->
            val cost = r.costUsd?.let { ", \$%.4f".format(Locale.US, it) } ?: ""
            // Tracks are numbered from 1; millis are shown as seconds, e.g. 2350 gives 2.4 s.
            println("  %s read %d: %d pass(es), %.1f s%s".format(Locale.US, images[i].name, track + 1, r.passes, r.millis / 1000.0, cost))
        }
    }
    if (review.reread) println("  The checks failed on the first read, so every screenshot was read " +
        "a second time and the reads compared.")
    // Values pictures are numbered from 1 in table order, overwriting files of the same name.
    pics.tables.forEachIndexed { i, t -> File(out, "values-${i + 1}.png").writeBytes(BacsImage.png(t)) }
    pics.info?.let { File(out, "info.png").writeBytes(BacsImage.png(it)) }
    File(out, "review.json").writeText(
        Json { prettyPrint = true }.encodeToString(GenerexScreens.Review.serializer(), review))
    pics.problems.forEach { println("  Picture: $it") }
    println("Pictures and review in ${out.path}: ${pics.tables.size} values picture(s)" +
        (if (pics.info != null) " and info.png" else ", no info table"))
}

/** The value of a `--name` option, or null. */
private fun opt(args: List<String>, name: String): String? =
    args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
