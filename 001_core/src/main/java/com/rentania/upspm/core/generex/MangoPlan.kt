package com.rentania.upspm.core.generex

object MangoPlan {
    // Suggests a new LAN only for a private card address that the current LAN
    // doesn't already lie within the card's network; keeps the current raw value.
    fun lanFor(card: String, cardNet: CardCheck.CardNet, now: GlInet.Lan): GlInet.Lan? {
        if (!CardCheck.isPrivateIpv4(card)) return null
        // An unknown prefix is treated as /24.
        val prefix = cardNet.prefix ?: 24
        return if (reaches(card, prefix, now)) null
        else lanFor(card, prefix, cardNet.gateway)?.copy(raw = now.raw)
    }

    fun lanFor(card: String, prefix: Int?, gateway: String? = null): GlInet.Lan? {
        if (!CardCheck.isPrivateIpv4(card)) return null
        val pfx = prefix ?: 24
        // Prefixes outside 8..29 get no suggestion.
        if (pfx !in 8..29) return null

        // Only two masks are produced: a /24 mask for prefixes 24-29, a /16 mask for anything
        // shorter.
        val mask = if (pfx >= 24) "255.255.255.0" else "255.255.0.0"
        val cardBits = runCatching { bits(card) }.getOrNull() ?: return null
        val all = 0xffffffffL
        // Network mask for pfx; e.g. pfx 24 gives 0xffffff00, and netMask xor all gives the host
        // bits 0xff.
        val netMask = (all shl (32 - pfx)) and all
        val networkBits = cardBits and netMask
        val broadcastBits = networkBits or (netMask xor all)
        val gatewayBits = gateway?.let { runCatching { bits(it) }.getOrNull() }
        val reserved = setOfNotNull(cardBits, gatewayBits)
        // The router takes the highest usable address at or below .200 in the
        // card's /24 (no lower than .150); the DHCP range is the longest free run
        // in .201-.250. Otherwise CardCheck's layout is used.
        val subnetBase = cardBits and 0xffffff00L
        fun usable(value: Long): Boolean =
            value > networkBits && value < broadcastBits && value !in reserved

        var routerBits = subnetBase + 200
        // Walks down from .200, never below .2.
        while (routerBits > subnetBase + 1 && !usable(routerBits)) routerBits--
        if (!usable(routerBits) || routerBits < subnetBase + 150) {
            val fallback = CardCheck.mangoLan(card, pfx, gateway) ?: return null
            return GlInet.Lan(fallback.router, mask, fallback.start, fallback.end)
        }

        val runs = mutableListOf<LongRange>()
        var runStart: Long? = null
        // Scan .201-.250 for runs of usable addresses; for example with .220 reserved, runs are
        // .201-.219 and .221-.250, and the second is chosen.
        for (value in subnetBase + 201..subnetBase + 250) {
            if (!usable(value) || value == routerBits) {
                runStart?.let { runs += (it until value) }
                runStart = null
            } else if (runStart == null) {
                runStart = value
            }
        }
        runStart?.let { runs += it..(subnetBase + 250) }
        // On equal length the earliest run wins; null when no address in .201-.250 is usable.
        val best = runs.maxByOrNull { it.last - it.first } ?: return null
        return GlInet.Lan(text(routerBits), mask, text(best.first), text(best.last))
    }

    // True when the LAN's router address and DHCP range all lie in the card's network.
    fun reaches(card: String, cardPrefix: Int, lan: GlInet.Lan): Boolean =
        listOf(lan.ip, lan.start, lan.end).all { runCatching { same(it, card, cardPrefix) }.getOrDefault(false) }

    private fun bits(ip: String): Long {
        val parts = ip.trim().split('.')
        require(parts.size == 4)
        // Each octet is limited to its low 8 bits, so "300" contributes 44; a non-number throws.
        return parts.fold(0L) { acc, part -> (acc shl 8) or (part.toInt().toLong() and 0xffL) }
    }

    private fun text(v: Long) = (3 downTo 0).joinToString(".") { ((v shr (it * 8)) and 0xffL).toString() }

    private fun same(a: String, b: String, prefix: Int): Boolean {
        // A prefix of 0 or less compares nothing, so any two addresses match.
        val mask = if (prefix <= 0) 0L else (0xffffffffL shl (32 - prefix)) and 0xffffffffL
        return (bits(a) and mask) == (bits(b) and mask)
    }
}
