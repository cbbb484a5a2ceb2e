package com.rentania.upspm.core.generex

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.SocketFactory

/**
 * Generex CS141 UPS card, read over Modbus/TCP: the UPS block from register 100 and,
 * optionally, the BACS battery monitor from register 1000.
 */
object Cs141 {

    // Default credentials of the card.
    const val DEFAULT_USER = "admin"
    const val DEFAULT_PASSWORD = "cs141-snmp"

    /** The card's UPS page. */
    fun upsPageUrl(host: String): String = "http://$host/www/devices/ups/page"

    /** The BACS page path. */
    fun bacsPageUrl(host: String): String = "http://$host/www/devices/bacs/page"

    const val MODBUS_PORT = 502

    /** Volts per count of a BACS module voltage register. */
    const val BACS_VOLT_SCALE = 0.01

    /** Impedance per count of a BACS module impedance register. */
    const val BACS_IMPEDANCE_SCALE = 0.01

    fun read(
        host: String,
        port: Int = MODBUS_PORT,
        unitId: Int = 1,
        maxModules: Int = 120,
        readBacs: Boolean = true,
        socketFactory: SocketFactory? = null,
    ): Cs141Snapshot = ModbusTcp(host, port, unitId, socketFactory = socketFactory).use { bus ->
        bus.connect()
        // 57 registers cover 100 through 156, the highest address decodeUps reads.
        val r = bus.readSpan(100, 57)
        // The battery read is optional: if it fails, the UPS numbers are still returned.
        val bacs = if (readBacs) {
            // runCatching swallows every failure of the BACS read, so a card without a battery
            // monitor still yields a snapshot with bacs null.
            runCatching { readBacs(bus, maxModules) }.getOrNull()
        } else null
        decodeUps(host, r, bacs)
    }

    /**
     * Says where the CS141 conversation died, in a line the user can act on: the card
     * not answering at all, Modbus being switched off, a Modbus exception, or the
     * address simply being wrong. The full exception chain goes along as the detail.
     */
    fun explain(host: String, e: Throwable, net: CardCheck.Facts): Explained {
        val chain = chain(e)
        val detail = chain.joinToString("; caused by ") { it.toString() }
        val all = chain.mapNotNull { it.message }.joinToString(" | ")
        fun msg(m: String) = Explained(m, detail)
        fun String.has(vararg words: String): Boolean =
            words.any { contains(it, ignoreCase = true) }

        // An unresolvable or malformed host is reported first, before any socket error text is
        // examined.
        if (chain.any { it is UnknownHostException } || !isValidHost(host)) {
            return msg("$host is not a valid address.")
        }

        // Connection refused: the host is reachable, nothing listens on 502.
        if (all.has("ECONNREFUSED", "Connection refused")) {
            return msg(modbusOffMessage(host))
        }

        // The card spoke, but did not like the request.
        Regex("""Modbus exception (\d+)(?: for function (\d+) at (\d+))?""").find(all)?.let { m ->
            val code = m.groupValues[1].toIntOrNull()
            // Codes missing from the table, or too large to parse, fall back to the word
            // "exception".
            val kind = MODBUS_EXCEPTIONS[code] ?: "exception"
            // Function and register are optional in the message; group 2 is empty when they are
            // absent.
            val where = if (m.groupValues[2].isNotEmpty()) ", function ${m.groupValues[2]}, register ${m.groupValues[3]}" else ""
            return msg(
                "The card at $host answered with a Modbus error: $kind (code $code$where). " +
                    "Its register map differs from what the app expects; note the firmware version " +
                    "(System, About) and report it."
            )
        }

        // Accepted, then silence.
        val timeout = "The card at $host accepted the connection but did not answer the Modbus " +
            "request. On its Modbus page check the slave address (unit ID) is 1 and any " +
            "allowed-client list is empty."
        // A read timeout means the connect succeeded, so it is judged before noAnswer, which
        // treats connect timeouts as silence.
        if (all.has("Read timed out")) return msg(timeout)

        // Genuinely nothing there.
        if (noAnswer(e)) return msg(CardCheck.diagnose(host, net))

        // A socket timeout anywhere else in the chain.
        if (chain.any { it is SocketTimeoutException }) return msg(timeout)

        // Last resort when nothing in the chain is recognised; the class name stands in for a null
        // message.
        return msg("Could not read $host: ${e.message ?: e.javaClass.simpleName}.")
    }

    /**
     * Errors that mean the card did not answer at all - as opposed to having
     * answered and been incomprehensible.
     */
    fun noAnswer(e: Throwable): Boolean {
        fun String.has(vararg words: String): Boolean =
            words.any { contains(it, ignoreCase = true) }

        // A connect that timed out, as opposed to one that was refused.
        fun connectTimeout(t: Throwable): Boolean =
            t is SocketTimeoutException && (t.message ?: "").contains("connect", ignoreCase = true)

        val chain = chain(e)
        val all = chain.mapNotNull { it.message }.joinToString(" | ")
        if (all.has("ECONNREFUSED", "Connection refused", "Read timed out") ||
            all.contains("Modbus exception")
        ) return false
        if (chain.any { it is NoRouteToHostException || connectTimeout(it) }) return true
        if (all.has("EHOSTUNREACH", "ENETUNREACH", "ETIMEDOUT", "No route to host", "Network is unreachable", "Host unreachable")) return true
        // "connect timed out" and "connection timed out" both count.
        if (chain.any { it is ConnectException } && all.has("timed out")) return true
        return false
    }

    fun modbusOffMessage(host: String): String =
        "The card at $host answered but Modbus over TCP is off. On the card's web page go to " +
        "Services, then Modbus, enable Modbus over TCP on port 502 and apply; reboot the " +
        "card if it asks. Then pull again."

    /** Modbus exception responses, by the code it answers with. */
    private val MODBUS_EXCEPTIONS = mapOf(
        1 to "illegal function",
        2 to "illegal data address",
        3 to "illegal data value",
        4 to "slave device failure",
        6 to "slave device busy",
        10 to "gateway path unavailable",
        11 to "gateway target did not respond",
    )

    /** The exception and its causes, at most eight; a throwable that is its own cause ends the chain. */
    private fun chain(e: Throwable): List<Throwable> =
        generateSequence(e) { it.cause?.takeIf { cause -> cause !== it } }.take(8).toList()

    /**
     * Does the host look worth connecting to at all?
     *
     * Accepts a dotted-quad IPv4 address, or a hostname of labels joined by dots
     * that contains at least one letter.
     */
    internal fun isValidHost(host: String): Boolean {
        if (isIpv4(host)) return true
        return host.length <= 253 && hostname.matches(host) && host.any { it.isLetter() }
    }

    /** A dotted quad with every part at most 255. */
    private fun isIpv4(s: String): Boolean {
        val m = ipv4.matchEntire(s) ?: return false
        // The regex caps each part at three digits, so toInt cannot overflow; 256 through 999 are
        // rejected here.
        return m.groupValues.drop(1).all { it.toInt() <= 255 }
    }

    /** Alarm register -> label. */
    private val ALARM_NAMES: List<Pair<Int, String>> = listOf(
        115 to "Battery bad",
        116 to "On battery",
        117 to "Battery low",
        118 to "Battery depleted",
        119 to "Over temperature",
        120 to "Input bad",
        121 to "Output bad",
        122 to "Output overload",
        123 to "On bypass",
        124 to "Bypass bad",
        125 to "Output off as requested",
        126 to "UPS off as requested",
        127 to "Charger failed",
        128 to "UPS output off",
        129 to "UPS system off",
        130 to "Fan failure",
        131 to "Fuse failure",
        132 to "General fault",
        133 to "Diagnose test failed",
        134 to "Communication lost",
        135 to "Awaiting power",
        136 to "Shutdown pending",
        137 to "Shutdown imminent",
        138 to "Test in progress",
    )

    private val ipv4 = Regex("""(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})""")
    private val hostname = Regex(
        """[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*"""
    )

    /** Turns the UPS block read from register 100 into a snapshot. */
    internal fun decodeUps(host: String, r: IntArray, bacs: BacsSnapshot?): Cs141Snapshot {
        /** 0xFFFF (65535) and 55537 (-9999 unsigned) both mean the register has no valid value. */
        fun decodeU(addr: Int): Int? {
            val v = r.getOrNull(addr - 100) ?: return null
            // Both sentinels are checked on the raw unsigned value, so a real reading of 55537 is
            // also treated as absent.
            return if (v == 0xFFFF || v == 55537) null else v
        }

        fun decodeS(addr: Int): Int? {
            val v = r.getOrNull(addr - 100) ?: return null
            val s = ModbusTcp.signed(v)
            // Signed registers use -1 and -9999 as "no value" instead.
            return if (s == -1 || s == -9999) null else s
        }

        // An alarm counts only when its register holds exactly 1; a missing or sentinel register
        // counts as not raised.
        val alarms = ALARM_NAMES.filter { (addr, _) -> decodeU(addr) == 1 }.map { it.second }
        return Cs141Snapshot(
            host = host,
            phaseVoltageV = (100..102).map { decodeU(it) },
            bypassVoltageV = decodeU(103),
            batteryTempC = (104..106).map { decodeS(it) },
            minutesOnBattery = decodeS(107),
            batteryRuntimeRemainingMin = decodeS(108),
            outputLoadPct = decodeU(109) ?: 0,
            batteryCurrentA = decodeS(110),
            outputPhaseVoltageV = (111..113).map { decodeU(it) },
            bypassFrequencyHz = decodeU(114),
            activeAlarms = alarms,
            bacsPolls = (151..153).map { decodeU(it) },
            bacsChainVoltageV = (154..156).map { decodeU(it)?.let { v -> v / 10.0 } },
            bacs = bacs,
        )
    }

    /**
     * The battery string as the card reports it: chain figures from the head block at
     * 1000, then five registers per module from 1060, read 25 modules at a time until a
     * batch holds no live module.
     */
    internal fun readBacs(bus: ModbusTcp, maxModules: Int): BacsSnapshot? {
        val head = bus.readSpan(1000, 60)
        val flags = head[2]
        // Ten chain values sit five registers apart from 10 (10, 15, ... 55); -1 and -9999 as
        // signed values mean no reading, and an index past the span gives null.
        val chain = List(10) { i -> head.getOrNull(10 + i * 5)?.let { ModbusTcp.signed(it).toDouble().takeIf { v -> v != -1.0 && v != -9999.0 } } }

        val modules = ArrayList<BacsModule>()
        var addr = 1060
        var left = maxModules
        while (left > 0) {
            val n = minOf(25, left)
            val regs = bus.readRegisters(addr, n * 5)
            var anyLive = false
            for (i in 0 until n) {
                val base = i * 5
                // A short reply ends the batch early, so only whole five-register records become
                // modules.
                if (base + 4 >= regs.size) break
                val temp = ModbusTcp.signed(regs[base]).toDouble().takeIf { it != -1.0 && it != -9999.0 }
                val volt = ModbusTcp.signed(regs[base + 1]).takeIf { it != -1 && it != -9999 }?.let { it * BACS_VOLT_SCALE }
                val imp = ModbusTcp.signed(regs[base + 2]).takeIf { it != -1 && it != -9999 }?.let { it * BACS_IMPEDANCE_SCALE }
                val alarm = regs[base + 3]
                val eq = ModbusTcp.signed(regs[base + 4]).takeIf { it != -1 && it != -9999 }
                // Modules are numbered from 1 in read order, counting across batches.
                val module = BacsModule(modules.size + 1, temp, volt, imp, alarm, eq)
                modules.add(module)
                if (module.hasReading) anyLive = true
            }
            // A batch with no live module stops the scan; otherwise the next batch starts n*5
            // registers on, e.g. 1060 then 1185 for 25 modules.
            if (!anyLive) break
            addr += n * 5
            left -= n
        }
        // Trailing records without a reading are not part of the string.
        val live = modules.dropLast(modules.takeLastWhile { !it.hasReading }.size)
        // A card that reports neither a chain nor a module has no battery to chart.
        if (live.isEmpty() && chain.all { it == null }) return null
        return BacsSnapshot(flags, chain, live)
    }
}
