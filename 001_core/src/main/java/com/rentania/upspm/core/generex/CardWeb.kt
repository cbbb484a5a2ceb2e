package com.rentania.upspm.core.generex

import java.net.URI

/**
 * Opening the card's web pages.
 *
 * ESCALATION: when the page you asked for will not open - page not found,
 * the server refused the plain web, or no answer came at all - the next
 * attempt is the SAME host's HOME page, and then the other protocol.
 * Escalation is refused on a bad certificate, and it never leaves the host
 * of the address given.
 */
object CardWeb {
    /** The factory default card address. */
    const val FACTORY_IP = "10.10.10.10"

    /** The card's home page over plain http or over https. */
    fun homeUrl(host: String): String = "http://$host/"
    fun secureHomeUrl(host: String): String = "https://$host/"

    /** Which host a page address points to (null if there is none). */
    fun hostOf(url: String): String? = runCatching {
        URI(url.trim()).host
    }.getOrNull()?.takeIf { it.isNotBlank() }

    /** WebViewClient error code for a failed SSL handshake. */
    private const val ERROR_FAILED_SSL_HANDSHAKE = -11

    /** Why a page did not show, in the words the user can act on. */
    enum class Fault { NOT_FOUND, HTTP_ERROR, REFUSED, NO_ANSWER, CERTIFICATE }

    /** Is this address already the home page? False when it cannot be parsed. */
    private fun isHome(url: String): Boolean = runCatching {
        val path = URI(url.trim()).path
        path.isNullOrEmpty() || URI(url.trim()).path == "/"
    }.getOrDefault(false)

    private fun isSecure(url: String) = url.trim().startsWith("https://", ignoreCase = true)

    /**
     * The next address to try, following the escalation order exactly; null
     * when there is nowhere left to go. The same address is never offered
     * twice.
     */
    fun next(url: String, fault: Fault, tried: Set<String> = emptySet()): String? {
        // An address with no host, or one that will not parse, ends escalation at once, so a bad
        // address yields null rather than a guess.
        val host = hostOf(url) ?: return null
        if (fault == Fault.CERTIFICATE) return null

        val candidates = mutableListOf<String>()
        if (!isHome(url)) {
            // 1) that host's home page, keeping the protocol that just spoke -
            //    unless the server refused or never answered
            if (fault != Fault.NO_ANSWER && fault != Fault.REFUSED) {
                candidates += if (isSecure(url)) secureHomeUrl(host) else homeUrl(host)
            }
            // 2) the same host over https, when plain http has just failed the page
            if (!isSecure(url) && fault != Fault.NOT_FOUND && fault != Fault.HTTP_ERROR) {
                candidates += secureHomeUrl(host)
            }
        } else if (!isSecure(url) && (fault == Fault.REFUSED || fault == Fault.NO_ANSWER)) {
            // the plain home refused - the same host over https is the last word
            candidates += secureHomeUrl(host)
        }
        val seen = tried.map { it.trim() }.toSet() + url.trim()
        return candidates.firstOrNull { it !in seen }
    }

    /** The whole escalation chain, starting with the given address. */
    fun order(url: String, fault: Fault): List<String> {
        val out = mutableListOf(url.trim())
        while (true) {
            val nxt = next(out.last(), fault, out.toSet()) ?: break
            out += nxt
        }
        return out
    }

    /**
     * May a certificate be waved through instead of asking? ONLY for a bare
     * private address the user typed themselves. A name, a public address
     * or a redirect to somewhere else - ask.
     */
    fun acceptCertificate(pageHost: String?, typedHosts: Collection<String>): Boolean {
        // Brackets are stripped so a host written as "[x]" compares with the bare typed form; a
        // missing host is always refused.
        val h = (pageHost ?: return false).trim().removeSurrounding("[", "]")
        return CardCheck.isPrivateIpv4(h) && typedHosts.any { it.trim() == h }
    }

    /**
     * The fault behind a page that did not show. [description] is the error
     * text, [errorCode] the numeric error code.
     */
    fun faultOf(errorCode: Int, description: String?): Fault {
        val d = description.orEmpty().uppercase()
        return when {
            // Order matters: a description holding both "REFUSED" and "SSL" counts as refused, and
            // only text without those words falls back to the numeric code.
            d.contains("REFUSED") -> Fault.REFUSED
            d.contains("CERT") || d.contains("SSL") -> Fault.CERTIFICATE
            d.contains("TIMED_OUT") || d.contains("UNREACHABLE") ||
                d.contains("DISCONNECTED") || d.contains("NAME_NOT_RESOLVED") ||
                d.contains("NETWORK_CHANGED") -> Fault.NO_ANSWER
            // Checked after the text, so a handshake failure is a certificate fault only when the
            // description names no other cause.
            errorCode == ERROR_FAILED_SSL_HANDSHAKE -> Fault.CERTIFICATE
            else -> Fault.NO_ANSWER
        }
    }

    /** The fault behind an error page (HTTP status 400 and up). */
    fun faultOfStatus(status: Int): Fault? = when {
        // Any other status of 400 or more is a general page error; below 400 there is no fault.
        status == 404 -> Fault.NOT_FOUND
        status >= 400 -> Fault.HTTP_ERROR
        else -> null
    }

    /**
     * The one line the user is shown about a fault - plain words, what
     * happened and what comes next. [facts] may supply the diagnosis when
     * the card did not answer.
     */
    fun line(fault: Fault, host: String, next: String?, facts: CardCheck.Facts?): String =
        when (fault) {
            Fault.NOT_FOUND ->
                if (next != null) "The card answered but has no page at that address (404): opening the card's home page instead"
                else "The card answered but has no page at that address (404)"
            Fault.HTTP_ERROR ->
                if (next != null) "The card answered but would not show that page: opening the card's home page instead"
                else "The card answered but would not show that page"
            Fault.REFUSED ->
                if (next != null && isSecure(next)) "The card refused the plain web page: trying https instead"
                else "The card at $host refused the web page: its web server may be off, or this is not the card"
            Fault.NO_ANSWER -> {
                // With no https step left, the card check's diagnosis is used when there is one,
                // else the generic cable hint.
                if (next != null && isSecure(next)) "The card did not answer at $host: trying https instead"
                else facts?.let { CardCheck.webCause(host, it) }
                    ?: "The card did not answer at $host: check the cable and the address"
            }
            Fault.CERTIFICATE ->
                "Certificate refused: $host is not a card address typed on this tablet"
        }
}
