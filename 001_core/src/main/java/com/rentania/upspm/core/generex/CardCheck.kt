package com.rentania.upspm.core.generex

import com.rentania.upspm.core.visit.GenerexCheckRecord
import com.rentania.upspm.core.visit.GenerexCheckStep
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CompletableFuture
import javax.net.SocketFactory

/**
 * Why a pull is not getting through, said in the engineer's words: which
 * network the tablet is on, where the card is, and what the card's own
 * subnet and gateway say. The decisions are pure; only [probe] touches the
 * network.
 */
object CardCheck {

    data class Wifi(
        val addresses: List<String>,   // the tablet's own, the network it is on
        val gateway: String?,          // this Wi-Fi's router, e.g. the Mango's 192.168.8.1
        val validated: Boolean,
        val otherDefault: Boolean,     // mobile data is waiting behind the dead Wi-Fi
    )

    enum class Probe { OPEN, REFUSED, NO_ANSWER }

    /** True for 10.x, 172.16-31.x, 192.168.x and 169.254.x addresses. */
    fun isPrivateIpv4(host: String): Boolean {
        val p = ipv4Parts(host) ?: return false
        return p[0] == 10 || (p[0] == 172 && p[1] in 16..31) ||
            (p[0] == 192 && p[1] == 168) || (p[0] == 169 && p[1] == 254)
    }

    /** What [probe] found out: connected, refused, or silence. Refused and
     *  silence are different pictures (shut door versus wrong road) and the
     *  fix depends on which it is. */
    fun probe(host: String, port: Int, timeoutMs: Int = 1_500, factory: SocketFactory? = null): Probe =
        try {
            // The socket is created inside the try, so a factory that throws is reported as
            // NO_ANSWER rather than escaping to the caller.
            val socket = factory?.createSocket() ?: Socket()
            socket.use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            Probe.OPEN
        } catch (e: Exception) {
            // Walks the cause chain for wording, up to eight levels, and stops on a cause that
            // points to itself, so a looping chain cannot spin forever.
            val message = generateSequence(e as Throwable) { it.cause?.takeIf { c -> c !== it } }
                .take(8).mapNotNull { it.message }.joinToString(" | ")
            // Only a ConnectException whose messages say "refused" counts as a shut door.
            // Timeouts, unreachable hosts, unknown hosts and any other failure all become
            // NO_ANSWER.
            if (e is ConnectException &&
                (message.contains("refused", ignoreCase = true) || message.contains("ECONNREFUSED"))
            ) Probe.REFUSED
            else Probe.NO_ANSWER
        }

    /**
     * Probes the Mango over the Wi-Fi, and the card's HTTP, HTTPS and Modbus
     * ports over the card's network, all at once. Nothing is probed without
     * Wi-Fi or with an invalid host.
     */
    fun gather(
        host: String,
        wifi: Wifi?,
        wifiFactory: SocketFactory?,
        cardFactory: SocketFactory?,
        card: CardNet = CardNet(),
        timeoutMs: Int = 1_500,
    ): Facts {
        // Without Wi-Fi or with an invalid host, every probe stays null. result() then returns
        // null, and report() adds no port lines.
        if (wifi == null || !Cs141.isValidHost(host)) {
            return Facts(wifi, card = card)
        }
        // All probes run at once, so a dead network costs about one timeout instead of four.
        val gatewayWeb = wifi.gateway?.let {
            CompletableFuture.supplyAsync { probe(it, 80, timeoutMs, wifiFactory) }
        }
        val cardWeb = CompletableFuture.supplyAsync { probe(host, 80, timeoutMs, cardFactory) }
        val cardWebTls = CompletableFuture.supplyAsync { probe(host, 443, timeoutMs, cardFactory) }
        val cardModbus = CompletableFuture.supplyAsync { probe(host, Cs141.MODBUS_PORT, timeoutMs, cardFactory) }
        return Facts(
            wifi = wifi,
            gatewayWeb = gatewayWeb?.join(),
            cardWeb = cardWeb.join(),
            cardModbus = cardModbus.join(),
            card = card,
            cardWebTls = cardWebTls.join(),
        )
    }

    /**
     * The steps an engineer reads top to bottom: where the tablet is connected
     * (or not), and one line per card port that was probed.
     */
    fun report(host: String, facts: Facts): Report {
        val steps = ArrayList<Step>()
        val wifi = facts.wifi
        if (wifi == null) {
            steps += Step(false, "Not on Wi-Fi")
        } else {
            // Only the first address is shown, even when the tablet has several.
            val mine = wifi.addresses.firstOrNull()
            steps += Step(true, if (mine != null) "On Wi-Fi, tablet at $mine" else "On Wi-Fi, no tablet address")
            if (!wifi.validated) {
                val note = if (wifi.otherDefault) {
                    "Wi-Fi has no internet, mobile data stays on for the rest"
                } else {
                    "Wi-Fi has no internet"
                }
                // Marked ok, because a Wi-Fi without internet can still reach a local card.
                steps += Step(true, note)
            }
            when {
                wifi.gateway == null -> steps += Step(false, "No Mango address on this Wi-Fi")
                // REFUSED on the Mango's port 80 still proves it is there, so only NO_ANSWER
                // counts against it.
                facts.gatewayWeb == Probe.NO_ANSWER -> steps += Step(false, "Mango at ${wifi.gateway} does not answer")
                // Null means the gateway was never probed, and then no Mango line is added.
                facts.gatewayWeb != null -> steps += Step(true, "Mango answers at ${wifi.gateway}")
            }
        }

        facts.cardWeb?.let { steps += Step(it == Probe.OPEN, "Card web page (port 80) ${problemWord(it)}") }
        facts.cardWebTls?.let { steps += Step(it == Probe.OPEN, "Card web page (port 443) ${problemWord(it)}") }
        facts.cardModbus?.let { steps += Step(it == Probe.OPEN, "Card Modbus (port 502) ${problemWord(it)}") }

        return Report(
            steps = steps,
            message = diagnose(host, facts),
            cardAnswers = facts.cardModbus == Probe.OPEN,
            result = result(facts),
            headline = headline(host, facts),
        )
    }

    /** One line that names the fault, for the saved check. */
    fun headline(host: String, facts: Facts): String {
        if (!Cs141.isValidHost(host)) return "$host is not a valid address"
        // The order matters. Modbus open wins first, then any web answer, then a refused Modbus
        // port. Only after those do Wi-Fi and routing causes get named.
        if (facts.cardModbus == Probe.OPEN) return "The card answers on Modbus: a pull should work"
        if (facts.webAnswers) {
            return "The web page answers but Modbus is off: turn on Modbus over TCP on the card"
        }
        if (facts.cardModbus == Probe.REFUSED) {
            return "The card is there but Modbus is off: turn on Modbus over TCP on the card"
        }

        val wifi = facts.wifi ?: return webCause(host, facts)
        return when {
            wifi.gateway == null -> "The Wi-Fi gave no router address: join the router's Wi-Fi again"
            facts.gatewayWeb == Probe.NO_ANSWER ->
                "The router did not answer at ${wifi.gateway}: join the router's Wi-Fi"
            else -> webCause(host, facts)
        }
    }

    /** Why nothing answered: the tablet on another subnet than the card, or
     *  the card itself. */
    fun webCause(host: String, facts: Facts): String {
        val wifi = facts.wifi ?: return "No Wi-Fi: join the router's Wi-Fi"
        val mine = wifi.addresses.mapNotNull(::parseLocal)
        if (ipv4Parts(host) != null && mine.isNotEmpty()) {
            // A missing card prefix is read as /24, the same assumption mangoFix warns about.
            val prefix = facts.card.prefix ?: 24
            if (mine.none { inNetwork(it.ip, host, prefix) }) {
                // The tablet's network is shown as its first three octets plus ".x", whatever its
                // real prefix.
                val on = mine.first().ip.substringBeforeLast('.') + ".x"
                return "The tablet is on $on but the card is $host: they cannot reach each other"
            }
        }
        return "The card did not answer at $host: check the cable and the address"
    }

    /** One honest line about what is answering and what is not. `no answer`
     *  and `refused` on the web ports are reported apart.
     *
     *  Null when nothing was probed, so a host-only report never claims an
     *  answer it did not ask for. */
    fun result(facts: Facts): String? {
        // Null only when no card port was probed at all. A probe that failed still produces a
        // line.
        if (facts.cardWeb == null && facts.cardWebTls == null && facts.cardModbus == null) return null
        val seen = listOfNotNull(
            if (facts.cardWeb == Probe.OPEN) 80 else null,
            if (facts.cardWebTls == Probe.OPEN) 443 else null,
        )
        val web = when {
            seen.isNotEmpty() -> "answers (port ${seen.joinToString(" and ")})"
            // One refused web port is enough to report both as refused, as long as neither opened.
            facts.cardWeb == Probe.REFUSED || facts.cardWebTls == Probe.REFUSED ->
                "refused (ports 80 and 443)"
            else -> "no answer (ports 80 and 443)"
        }
        val modbus = when (facts.cardModbus) {
            null -> "not tried"
            Probe.OPEN -> "answers (port 502)"
            Probe.REFUSED -> "off (port 502 refused)"
            Probe.NO_ANSWER ->
                if (facts.webAnswers) "off (port 502 no answer)" else "no answer (port 502)"
        }
        return "Web page: $web. Modbus: $modbus."
    }

    /**
     * The paragraph that says what to do, built from what was observed, with
     * the exact Mango LAN settings when the tablet and the card sit on
     * different networks.
     */
    fun diagnose(host: String, facts: Facts): String {
        if (!Cs141.isValidHost(host)) return "$host is not a valid address."
        if (facts.cardModbus == Probe.OPEN) {
            return "The card at $host answers on Modbus, so a pull should work."
        }
        // Reached only when Modbus was not refused and no web port opened. A refusal or a web
        // answer proves the card is reachable, so those cases go straight to the Modbus-off
        // message.
        if (facts.cardModbus != Probe.REFUSED && !facts.webAnswers) {
            val wifi = facts.wifi
                ?: return "The tablet is not on Wi-Fi. Join the Mango's Wi-Fi, then try again."
            if (wifi.gateway == null) {
                return "The Wi-Fi gave the tablet no Mango address. Join the Mango's " +
                    "Wi-Fi again, then try again."
            }
            if (facts.gatewayWeb == Probe.NO_ANSWER) {
                return "The Mango did not answer at ${wifi.gateway}. The tablet may be on " +
                    "the wrong Wi-Fi, or the Mango is off. Join the Mango's Wi-Fi, then " +
                    "try again."
            }
            if (ipv4Parts(host) == null) {
                return "Nothing answered at $host. Check the card is plugged into the " +
                    "Mango's LAN port (not WAN), powered on, and that the address is right."
            }

            val mine = wifi.addresses.mapNotNull(::parseLocal)
            val prefix = facts.card.prefix ?: 24
            val range = "${ip(first(host, prefix))} to ${ip(last(host, prefix))}"
            return when {
                // Here both sides share the card's subnet, so the network is not the problem and
                // the card itself is.
                mine.any { inNetwork(it.ip, host, prefix) } ->
                    "The card at $host does not answer. Check it is plugged into the " +
                        "Mango's LAN port (not WAN), that it is powered on, and that " +
                        "$host is its address."
                // The tablet's own prefix covers the card, but the card's prefix does not cover
                // the tablet. The card therefore treats the tablet as remote and routes its
                // replies away.
                mine.any { inNetwork(it.ip, host, it.prefix) } -> {
                    val fix = mangoFix(host, prefix, facts.card)
                    "The card at $host does not answer. It only talks directly to $range, " +
                        "so it sends its replies to the building's router. $fix"
                }
                else -> {
                    val fix = mangoFix(host, prefix, facts.card)
                    val on = mine.joinToString(", ") { it.shown }.ifEmpty { "no address" }
                    "The card at $host does not answer. The tablet is on $on and the card " +
                        "is on $range, so they are on different networks. $fix"
                }
            }
        }
        return Cs141.modbusOffMessage(host)
    }

    /** The Mango LAN settings that put it on the card's network, or what to
     *  ask for when there is no room. */
    private fun mangoFix(host: String, prefix: Int, card: CardNet): String {
        val assumed = if (card.prefix == null) {
            " The card's netmask is not on file, so 255.255.255.0 is assumed; check it on the card's network page."
        } else {
            ""
        }
        val lan = MangoPlan.lanFor(host, prefix, card.gateway)
            ?: return "The card's network has no free address for the Mango; ask the site for one.$assumed"
        return "On the Mango's LAN page set Router IP address ${lan.ip}, Netmask ${lan.netmask}, " +
            "Start IP ${lan.start}, End IP ${lan.end}. Keep the card plugged only into the " +
            "Mango's LAN port, then rejoin the Wi-Fi.$assumed"
    }

    /** Reads the card's saved network settings. A stored card address off
     *  the host's subnet means the settings belong to another card, so they
     *  are dropped. */
    fun cardNet(network: Map<String, String>, host: String): CardNet {
        if (ipv4Parts(host) == null) return CardNet()
        // A prefix outside 8..30 is discarded and the card is treated as having no netmask on
        // file.
        val prefix = parsePrefix(network["generex_subnet"].orEmpty())?.takeIf { it in 8..30 }
        val stored = firstIpv4(network["generex_ip"].orEmpty())
        // A stored address off the host's subnet belongs to another card. With no known prefix,
        // /24 is used for this test.
        if (stored != null && stored != host && !inNetwork(stored, host, prefix ?: 24)) {
            return CardNet()
        }
        val gateway = firstIpv4(network["generex_gateway"].orEmpty())
            ?.takeIf { g -> prefix == null || inNetwork(g, host, prefix) }
        return CardNet(prefix, gateway)
    }

    data class Facts(
        val wifi: Wifi?,
        val gatewayWeb: Probe? = null,
        val cardWeb: Probe? = null,
        val cardModbus: Probe? = null,
        val card: CardNet = CardNet(),
        /** The card's HTTPS page; null when it was not probed. */
        val cardWebTls: Probe? = null,
    ) {
        /** The card's web page answered on port 80 or 443. */
        val webAnswers: Boolean get() = cardWeb == Probe.OPEN || cardWebTls == Probe.OPEN
    }

    /** The card's own idea of its network, as far as it can be trusted: a
     *  parsed prefix and a saved gateway that sits in the card's subnet. */
    data class CardNet(val prefix: Int? = null, val gateway: String? = null)

    data class Report(
        val steps: List<Step>,
        val message: String,
        val cardAnswers: Boolean,
        /** What the card answered, in one line, for the log. Null when nothing
         *  was probed. */
        val result: String? = null,
        /** One line that names the fault, for the saved check. The [message]
         *  is a paragraph for the tech sitting with the site. */
        val headline: String = message,
    )

    data class Step(val ok: Boolean, val text: String)

    /** The saved form of a check, built from the same step texts the screen
     *  shows, so the log and the screen never disagree. */
    fun record(host: String, report: Report, at: String): GenerexCheckRecord =
        GenerexCheckRecord(
            at = at,
            host = host,
            headline = report.headline,
            result = report.result.orEmpty(),
            steps = report.steps.map { GenerexCheckStep(it.ok, it.text) },
            advice = report.message,
            cardAnswers = report.cardAnswers,
        )

    private fun problemWord(p: Probe) = when (p) {
        Probe.OPEN -> "answers"
        Probe.REFUSED -> "refused"
        Probe.NO_ANSWER -> "does not answer"
    }

    // --- Pure validation parts, small enough to state plainly and test directly. ---

    /** Reads a card netmask that arrives as a dotted mask or as `/24`. */
    internal fun parsePrefix(text: String): Int? {
        firstIpv4(text)?.let { mask -> val value = bits(mask).toLong() and 0xFFFFFFFFL; val ones = value.countOneBits(); return if (ones in 1..32 && value == maskOf(ones)) ones else null }
        // Falls back to a "/nn" anywhere in the text, taking one or two digits. Values outside
        // 1..32 give null.
        val slash = Regex("/\\s*(\\d{1,2})\\b").find(text)?.groupValues?.get(1)?.toInt()
        return slash?.takeIf { it in 1..32 }
    }

    /** The Mango's LAN address and lease range on the card's subnet: the
     *  router address a little below the top of the subnet, up to twenty
     *  leases just below it, all clear of the card and its gateway.
     *
     *  Null when the subnet is too small to hold it all.
     */
    data class MangoLan(val router: String, val netmask: String, val start: String, val end: String)

    fun mangoLan(host: String, prefix: Int, gateway: String?): MangoLan? {
        /**
         * Prefixes of /30 and above leave no room for a router plus a lease range.
         */
        if (prefix !in 1..29) return null
        /**
         * first() is the first usable address, so minus one is the network address itself.
         * last()+1 below is the broadcast address.
         */
        val net = first(host, prefix) - 1
        val bcast = last(host, prefix) + 1
        val taken = listOfNotNull(host, gateway).filter { ipv4Parts(it) != null }.map { unsigned(it) }.toSet()
        var point = bcast - 5
        point -= (point and 0xffL) % 10
        /**
         * In subnets too small for the rounded spot, it falls back to the top usable address
         * before stepping down past taken ones.
         */
        if (point <= net + 1) point = bcast - 1
        while (point in taken) point--
        if (point <= net + 1) return null
        var top = point - 1
        while (top in taken) top--
        if (top <= net) return null
        var drop = top
        while (drop - 1 > net && top - drop + 1 < 20 && (drop - 1) !in taken) drop--
        return MangoLan(ip(point), ip(maskOf(prefix)), ip(drop), ip(top))
    }

    private fun ipv4Parts(s: String): List<Int>? {
        // Trimming first lets padded input match, while matchEntire rejects any extra text around
        // the address.
        val m = ipv4.matchEntire(s.trim()) ?: return null
        // Up to three digits are accepted per octet, including leading zeros, and any octet above
        // 255 rejects the whole address.
        return m.groupValues.drop(1).map { it.toInt() }.takeIf { it.all { n -> n <= 255 } }
    }

    private fun firstIpv4(text: String): String? =
        ipv4.findAll(text).map { it.value }.firstOrNull { ipv4Parts(it) != null }

    private val ipv4 = Regex("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})")

    private fun parseLocal(entry: String): Local? {
        val address = entry.substringBefore('/').trim()
        ipv4Parts(address) ?: return null
        val prefix = entry.takeIf { '/' in it }?.substringAfter('/')?.trim()
            ?.toIntOrNull()?.takeIf { it in 1..32 }
        // An entry without "/n", or with one outside 1..32, is read as /24. The displayed form
        // keeps only what was actually given.
        return Local(address, prefix ?: 24, if (prefix != null) "$address/$prefix" else address)
    }

    private class Local(val ip: String, val prefix: Int, val shown: String)

    private fun bits(ip: String): Int =
        ipv4Parts(ip)!!.fold(0) { acc, n -> (acc shl 8) or n }

    private fun unsigned(ip: String): Long = bits(ip).toLong() and 0xFFFFFFFFL

    private fun maskOf(prefix: Int): Long =
        if (prefix <= 0) 0L else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL

    private fun ip(v: Long): String =
        (3 downTo 0).joinToString(".") { ((v shr (it * 8)) and 0xFF).toString() }

    private fun first(host: String, prefix: Int): Long = (unsigned(host) and maskOf(prefix)) + 1

    private fun last(host: String, prefix: Int): Long =
        (unsigned(host) or (maskOf(prefix) xor 0xFFFFFFFFL)) - 1

    private fun inNetwork(a: String, b: String, prefix: Int): Boolean =
        (unsigned(a) and maskOf(prefix)) == (unsigned(b) and maskOf(prefix))
}
