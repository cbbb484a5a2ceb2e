package com.rentania.upspm.desktop

import com.rentania.upspm.core.dropbox.Dropbox
import com.rentania.upspm.core.ms.MicrosoftGraph
import com.rentania.upspm.core.report.ReportGenerator
import com.rentania.upspm.core.report.TemplateCheck
import com.rentania.upspm.core.report.TrendChart
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.UnitSnapshot
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitJson
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

// Walks through the Dropbox PKCE sign-in on the console and prints the server settings to use.
private fun cmdDropboxLink(appKey: String, appSecret: String) {
    val verifier = Dropbox.pkceVerifier()
    println("1. Open this page, signed in as the Northgate Service Dropbox account, and click Allow:\n")
    println("   " + Dropbox.authorizeUrl(appKey, verifier))
    println("\n2. Dropbox shows an access code. Paste it here and press Enter:")
    print("   code> ")
    // At end of input readLine returns null. That becomes an empty string, which the require below
    // rejects.
    val code = readLine()?.trim().orEmpty()
    require(code.isNotBlank()) { "no code entered" }
    val refreshToken = Dropbox.exchangeCode(appKey, code, verifier, appSecret)
    // The refresh token is already issued at this point. A failed name lookup must not stop the
    // settings from being printed.
    val who = runCatching { Dropbox(appKey, refreshToken, appSecret).accountName() }
        .getOrDefault("(account name not read)")
    println("\nLinked to: $who")
    println("\n3. Add these lines to /etc/ups-pm-server.env on the droplet and run: systemctl restart ups-pm-server\n")
    println("DROPBOX_APP_KEY=$appKey")
    // The secret line is printed only when a secret was given. Without one, the PKCE verifier
    // alone authorises the exchange.
    if (appSecret.isNotBlank()) println("DROPBOX_APP_SECRET=$appSecret")
    println("DROPBOX_REFRESH_TOKEN=$refreshToken")
    println("# optional: DROPBOX_ROOT=/Customers   DROPBOX_INBOX=Incoming from app   DROPBOX_POLL_MINUTES=10   DROPBOX_IMPORT=1")
}

// Links a Microsoft account through the device-code flow; the settings go into envFile
// (replacing earlier MS_ lines) or, without one, are printed.
private fun cmdMsLink(clientId: String, tenant: String, envFile: File?) {
    val code = MicrosoftGraph.startDeviceCode(clientId, tenant)
    println("1. On any phone or computer open  ${code.verificationUri}  and enter this code:\n")
    println("       ${code.userCode}\n")
    // Integer division gives whole minutes, so 900 seconds shows as 15.
    println("2. Sign in as the Northgate Service Microsoft 365 account and approve. Waiting (the code lasts ${code.expiresInSeconds / 60} minutes)...")
    val refreshToken = MicrosoftGraph.waitForSignIn(clientId, tenant, code)
    val who = runCatching { MicrosoftGraph(clientId, tenant, refreshToken).accountName() }
        .getOrDefault("(account name not read)")
    println("\nLinked to: $who")
    if (envFile != null) {
        // A missing env file counts as empty. All other lines are kept in order, and only the
        // three MS_ keys are replaced, so repeated linking leaves no duplicates.
        val kept = (if (envFile.isFile) envFile.readLines() else emptyList())
            .filterNot { it.startsWith("MS_CLIENT_ID=") || it.startsWith("MS_TENANT=") || it.startsWith("MS_REFRESH_TOKEN=") }
        // The file is rewritten whole and always ends with a newline.
        envFile.writeText(
            (kept + listOf("MS_CLIENT_ID=$clientId", "MS_TENANT=$tenant", "MS_REFRESH_TOKEN=$refreshToken"))
                .joinToString("\n") + "\n"
        )
        println("\nWritten to ${envFile.path}. Now run: systemctl restart ups-pm-server")
    } else {
        println("\n3. Add these lines to /etc/ups-pm-server.env on the droplet and run: systemctl restart ups-pm-server\n")
        println("MS_CLIENT_ID=$clientId")
        println("MS_TENANT=$tenant")
        println("MS_REFRESH_TOKEN=$refreshToken")
    }
}

// Builds the trend chart of one visit in every style and writes them all into one
// sample report, so the styles can be compared.
private fun cmdTrendSamples(store: FileStore, visitId: String, outFile: File?) {
    val v = store.loadVisit(visitId)
    val history = store.visitsFor(v.unitId)
    val styles = TrendChart.Style.entries
    val profile = assessmentProfile(store)
    val trends = styles.mapIndexed { i, s ->
        TrendChart.data(v, history, style = s,
            title = "Style ${'A' + i}: ${s.label} (${s.blurb})", profile = profile)
    }
    val out = outFile ?: File(store.visitDir(v.id), "Trend styles - ${VisitJson.reportBaseName(v)}.docx")
    out.writeBytes(ReportGenerator.default().generate(v, emptyMap(), null, trends))
    println("Samples: ${out.path}")
    // Every chart is built from the same visit and history, so the first chart's availability and
    // test count stand for all styles.
    println(
        if (trends.first().available)
            "${styles.size} styles, ${trends.first().tests.size} tests on the current batteries"
        else "No chart: fewer than two tests on the current batteries"
    )
}

/**
 * Renders one label image: the QR code for `upspm://unit/<id>` on a 520x620
 * white card, with the customer and unit nickname (bold), make/series/model,
 * and the serial number (or the unit id when there is none).
 */
private fun qrLabel(u: UnitSnapshot): BufferedImage {
    val text = "upspm://unit/${u.unit.id}"
    val size = 420
    val matrix = com.google.zxing.qrcode.QRCodeWriter().encode(
        text, com.google.zxing.BarcodeFormat.QR_CODE, size, size
    )
    val width = 520
    val height = 620
    val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, width, height)
    g.color = Color.BLACK
    // This centres the 420-pixel QR on the 520-pixel card, with 50 pixels on each side.
    val ox = (width - size) / 2
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
        // QR modules are set pixel by pixel 20 pixels below the top edge. The text baselines below
        // are measured from that same 20 + size edge, at 490, 528 and 562.
        if (matrix.get(x, y)) img.setRGB(ox + x, 20 + y, 0x000000)
    }
    g.setRenderingHint(
        java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
        java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON
    )
    // Draws one line of text centred across the card at baseline y.
    fun center(s: String, y: Int, f: Font) {
        g.font = f
        g.drawString(s, (width - g.fontMetrics.stringWidth(s)) / 2, y)
    }
    // trim drops the leading or trailing spaces left when the customer name or nickname is empty.
    center((u.site.customerName + "  " + u.unit.nickname).trim(),
        20 + size + 50, Font("Arial", Font.BOLD, 30))
    // The line is cut to 44 characters so that long model names stay within the card width at this
    // font size.
    center((u.unit.make + " " + u.unit.series + " " + u.unit.model).trim().take(44),
        20 + size + 88, Font("Arial", Font.PLAIN, 22))
    val serial = u.unit.serialNumber
    // When there is no serial number, the unit id is printed, so every label still carries an
    // identifier.
    center("Northgate Service  " + (if (serial.isBlank()) u.unit.id else "S/N $serial"),
        20 + size + 122, Font("Arial", Font.PLAIN, 20))
    g.dispose()
    return img
}

// Confirms a QR PNG actually decodes. Prints the file name, image size and decoded text.
private fun cmdQrCheck(png: File) {
    val img = ImageIO.read(png) ?: error("Not an image: $png")
    // The pixels are read as packed ARGB ints in row order, which is the layout RGBLuminanceSource
    // expects.
    val pixels = IntArray(img.width * img.height)
    img.getRGB(0, 0, img.width, img.height, pixels, 0, img.width)
    val source = com.google.zxing.RGBLuminanceSource(img.width, img.height, pixels)
    val hints = mapOf(
        com.google.zxing.DecodeHintType.TRY_HARDER to true,
        com.google.zxing.DecodeHintType.POSSIBLE_FORMATS to
            listOf(com.google.zxing.BarcodeFormat.QR_CODE)
    )
    // A failed decode gives null and prints NOT DECODED instead of throwing, so the check always
    // reports.
    val decoded = runCatching {
        com.google.zxing.qrcode.QRCodeReader()
            .decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(source)), hints)
            .text
    }.getOrNull()
    println("${png.name} (${img.width}x${img.height}) -> ${decoded ?: "NOT DECODED"}")
}

private fun cmdQr(store: FileStore, unitQuery: String, out: File) {
    val u = store.findUnit(unitQuery) ?: error("Unit '$unitQuery' not found")
    ImageIO.write(qrLabel(u), "png", out)
    println("QR label for ${u.site.customerName} / ${u.unit.nickname}: upspm://unit/${u.unit.id} -> ${out.path}")
}

// Lays the labels of every unit matching the filter out on one sheet, two per row.
private fun cmdQrSheet(store: FileStore, filter: String, out: File) {
    val units = store.listUnits().filter {
        (it.site.customerName + " " + it.unit.nickname).contains(filter, ignoreCase = true)
    }
    require(units.isNotEmpty()) { "No units match '$filter'" }
    val labels = units.map(::qrLabel)
    // A single match gives a one-column sheet with no empty second slot. The require above keeps
    // cols nonzero for the division below.
    val cols = minOf(2, labels.size)
    // This is ceiling division. 3 labels in 2 columns need 2 rows, and 4 labels also need 2.
    val rows = (labels.size + cols - 1) / cols
    // Every label comes from qrLabel, so they all share the first label's size.
    val w = labels[0].width
    val h = labels[0].height
    val pad = 40
    // Each label gets a pad on both sides. With 3 labels there are 2 columns and 2 rows, so the
    // sheet is 2*520+3*40 = 1160 wide and 2*620+3*40 = 1360 high.
    val sheet = BufferedImage(cols * w + (cols + 1) * pad, rows * h + (rows + 1) * pad, BufferedImage.TYPE_INT_RGB)
    val g = sheet.createGraphics()
    g.color = Color.WHITE
    g.fillRect(0, 0, sheet.width, sheet.height)
    // Label i goes at column i % cols and row i / cols. For i = 2 that is x = 40, y = 40 + 660 =
    // 700.
    labels.forEachIndexed { i, l -> g.drawImage(l, pad + (i % cols) * (w + pad), pad + (i / cols) * (h + pad), null) }
    g.dispose()
    ImageIO.write(sheet, "png", out)
    units.forEach { println("  ${it.site.customerName} / ${it.unit.nickname}  ->  upspm://unit/${it.unit.id}") }
    println("Sheet with ${units.size} labels: ${out.path}")
}

// Checks the tokens of a report template and, when a sample visit is given,
// fills a sample report from it.
private fun cmdTemplateCheck(template: File, sample: Visit?, out: File?) {
    require(template.isFile) { "no such file: ${template.path}" }
    val check = TemplateCheck.check(template.readBytes())
    println("Template: ${template.name}  (${check.parts.joinToString()})")
    println("Tokens used: ${check.used.size}")
    if (check.unknown.isNotEmpty())
        println("UNKNOWN, the app has no value for these (typo, or a field that does not exist):\n  " +
            check.unknown.joinToString("\n  ") { "{{$it}}" })
    if (check.split.isNotEmpty())
        println("SPLIT across Word runs, would print as text; retype each as one piece in Word:\n  " +
            check.split.joinToString("\n  ") { "{{$it}}" })
    if (check.unused.isNotEmpty())
        println("Not used by this template (fine): ${check.unused.joinToString(", ")}")
    println(if (check.ok) "OK: every token is one the app fills." else "Fix the items above before the first report.")
    if (sample != null) {
        // A bare file name has no parentFile, so the sample is written to the current directory.
        val output = out ?: File(template.parentFile ?: File("."),
            template.nameWithoutExtension + " - sample.docx")
        // The template bytes are read again here, so the sample uses the same file that was just
        // checked.
        output.writeBytes(ReportGenerator(template.readBytes()).generate(sample, emptyMap()))
        println("Sample report from visit ${sample.id}: ${output.path}")
    }
}
