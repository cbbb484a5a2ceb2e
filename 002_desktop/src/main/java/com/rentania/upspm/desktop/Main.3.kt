package com.rentania.upspm.desktop

import com.fazecast.jSerialComm.SerialPort
import com.rentania.upspm.core.ibex.IbexDump
import com.rentania.upspm.core.ibex.IbexExport
import com.rentania.upspm.core.ibex.IbexTransferReceiver
import com.rentania.upspm.core.ibex.TesterChecks
import com.rentania.upspm.core.report.ReportTokens
import com.rentania.upspm.core.visit.Checklist
import com.rentania.upspm.core.visit.FileStore
import com.rentania.upspm.core.visit.JarResult
import com.rentania.upspm.core.visit.StringTest
import com.rentania.upspm.core.visit.Visit
import com.rentania.upspm.core.visit.VisitFactory
import java.io.File
import java.time.LocalDateTime
import kotlin.text.Charsets

// Commands that show a visit, create a new visit, attach an IBEX dump
// to a visit, and read a dump from the serial port or from a file.

private fun cmdShow(store: FileStore, id: String) {
    val v = store.loadVisit(id)
    println("${v.site.customerName} / ${v.unit.nickname}  ${v.unit.make} ${v.unit.series} ${v.unit.model}  S/N ${v.unit.serialNumber}")
    println("Visit ${v.id}  ${ReportTokens.formatDate(v.startedAt)}  job ${v.jobNumber}  contract ${v.contractNumber}  engineers ${v.engineers}")
    println("Layout ${v.unit.parameterLayout}; ${v.parameters.size} readings; " +
            "${v.checklist.count { it.comment.isNotBlank() }}/${Checklist.items.size} checklist comments; " +
            "${v.stringTests.size} strings; ${v.photos.size} photos")
    for (t in v.stringTests) {
        println("  String ${t.label}: ${t.jars.size} batteries, ref ${t.referenceImpedanceMilliOhm} mOhm, " +
                "imp ${"%.3f".format(t.jars.minOf { it.impedanceMilliOhm })}..${"%.3f".format(t.jars.maxOf { it.impedanceMilliOhm })}")
    }
    println("Notes: ${v.serviceNotes.batteries.take(120)}")
}

private fun cmdNew(store: FileStore, unitQuery: String) {
    val u = store.findUnit(unitQuery) ?: error("Unit '$unitQuery' not found")
    // Read before newVisit so the message reports the visit it was pre-filled from, not the new
    // one.
    val prev = store.previousVisit(u.unit.id, null)
    val v = store.newVisit(u.unit, u.site)
    store.saveVisit(v)
    println("New visit ${v.id} for ${u.site.customerName} / ${u.unit.nickname}, " +
            "pre-filled from ${prev?.let { ReportTokens.formatDate(it.startedAt) } ?: "nothing (first visit)"}")
    println("Next: pmtool ibex COM6 ${v.id}   then   pmtool set ${v.id} p.input_volts=486V ...   then   pmtool report ${v.id} --open")
}

private fun attachDump(store: FileStore, visitId: String, image: ByteArray, sourceName: String, ref: Double?) {
    var visit = store.loadVisit(visitId)
    val prev = store.previousVisit(visit.unitId, visit.id)
    // A large image without the text export header is a binary dump;
    // anything else is parsed as the ASCII text export.
    val dataset = if (image.size < 4000 ||
        String(image, 0, minOf(image.size, 200), Charsets.US_ASCII).contains("IBEX Impedance Data")) {
        IbexExport.parse(image.toString(Charsets.US_ASCII))
    } else {
        IbexDump.parse(image)
    }

    // Every character outside letters, digits, underscore, dot and hyphen becomes an underscore,
    // so a source name with path separators still lands inside the visit's ibex folder.
    val safe = sourceName.replace(Regex("[^A-Za-z0-9_.-]"), "_")
    val dir = File(store.visitDir(visit.id), "ibex").apply { mkdirs() }
    File(dir, safe).writeBytes(image)

    // A start time that is not an ISO local date-time gives a null day instead of aborting the
    // import.
    val visitDay = runCatching { LocalDateTime.parse(visit.startedAt).toLocalDate() }.getOrNull()
    for (issue in TesterChecks.check(dataset, prev, visit.unit, visitDay)) {
        println("CHECK: $issue")
    }

    // Strings are lettered A, B, C by position among banks that have data, not by tester bank
    // number, which is kept separately in testerBank.
    val tests = dataset.banksWithData.mapIndexed { i, bank ->
        val label = ('A' + i).toString()
        // An explicit --ref applies the same reference to every string; otherwise each string's
        // reference is looked up from the unit and previous visit.
        val r = ref ?: VisitFactory.referenceFor(visit.unit, prev, label, i)
        StringTest(
            label = label,
            testerBank = bank.number,
            testedAt = bank.testedAt?.toString().orEmpty(),
            referenceImpedanceMilliOhm = r,
            jars = bank.readings.map { JarResult(it.index, it.impedanceDisplay, it.voltageDisplay) },
        )
    }
    visit = visit.copy(
        stringTests = tests,
        ibexImageFiles = (visit.ibexImageFiles + "ibex/$safe").distinct(),
    )
    store.saveVisit(visit)
    for (t in tests) {
        println("String ${t.label}: ${t.jars.size} batteries from tester bank ${t.testerBank}, reference ${t.referenceImpedanceMilliOhm} mOhm" +
                (if (t.referenceImpedanceMilliOhm == 0.0) "  <- set with --ref or 'set ${visit.id} ref.${t.label}=2.8'" else ""))
    }
}

private fun cmdIbex(store: FileStore, portName: String, visitId: String, ref: Double?) {
    store.loadVisit(visitId) // fail fast if the visit does not exist
    val port = SerialPort.getCommPort(portName)
    port.setComPortParameters(19200, 8, 1, SerialPort.NO_PARITY)
    // A short read timeout so we can watch for completion between blocks.
    port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 500, 0)
    if (!port.openPort()) error("Could not open $portName (is it the IBEX cable? try 'pmtool ports')")
    // DTR and RTS are raised after opening.
    port.setDTR()
    port.setRTS()

    println("Listening on $portName at 19200 8N1. On the IBEX-Pro select  Data Transfer  now (waiting up to 3 minutes)...")
    val rx = IbexTransferReceiver()
    val buf = ByteArray(1024)
    val deadline = System.currentTimeMillis() + 3 * 60_000
    // Zero is never compared on its own: the stall check runs only after the first block, which
    // sets this to the time of that read.
    var lastData = 0L
    try {
        while (!rx.isComplete) {
            val now = System.currentTimeMillis()
            if (rx.received == 0 && now > deadline)
                error("Nothing received. Check the cable and try again.")
            // Once any byte has arrived, three seconds with no new data aborts the transfer; the
            // three-minute deadline only applies while nothing has been received yet.
            if (rx.received > 0 && now - lastData > 3_000)
                error("Transfer stopped at ${rx.received} bytes.")
            val n = port.readBytes(buf, buf.size)
            if (n > 0) {
                rx.feed(buf, n)
                lastData = System.currentTimeMillis()
                print("\r${rx.received} / 4100 bytes")
            }
        }
        println()
    } finally {
        // The port is closed even when the transfer times out or stalls.
        port.closePort()
    }

    // ISO local time with nanos dropped, keeping digits only, gives a yyyyMMddHHmmss stamp, for
    // example 20240315093012, so repeated dumps get distinct file names.
    val stamp = LocalDateTime.now().withNano(0).toString().replace(Regex("[^0-9]"), "").take(14)
    attachDump(store, visitId, rx.image(), "IBEX_$stamp.bin", ref)
}

private fun cmdIbexFile(store: FileStore, file: File, visitId: String, ref: Double?) {
    attachDump(store, visitId, file.readBytes(), file.name, ref)
}
