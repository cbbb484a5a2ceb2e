/*
 * Tests the card reader, the travel-router client, the connection diagnosis, the web-page fallback
 * order and the masking of recorded requests. Real sockets are used against Python stub servers
 * started by stub() and against local ports. stub() reads the first line a stub prints to learn
 * its port, and each test destroys the process in finally. CardCheck is driven through remap(), a
 * SocketFactory that redirects fixed ports such as 502 to local listeners or to a closed port.
 * CardWeb and RequestCapture are checked as pure functions.
 */
package com.rentania.upspm.core.generex

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import javax.net.SocketFactory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The CS141 card, the travel router and the card checks against local stand-ins and ports. */
class CardTest {

    /** Starts a stand-in on a free port; returns the process and the port it printed. */
    private fun stub(vararg args: String): Pair<Process, Int> {
        // Stub paths are relative to the parent directory. With "--port 0" the OS picks a free
        // port, and stderr is discarded so that only the printed address is read.
        val p = ProcessBuilder(listOf("python3") + args.toList() + listOf("--port", "0"))
            .directory(File("..")).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // The first stdout line is taken as the stub's ready signal. If the process ends before
        // printing, readLine returns null and the test fails with the arguments shown.
        val line = p.inputStream.bufferedReader().readLine() ?: error("stand-in did not start: ${args.toList()}")
        return p to Regex("""127\.0\.0\.1:(\d+)""").find(line)!!.groupValues[1].toInt()
    }

    /** A port nothing listens on. */
    private fun closedPort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun `Cs141 reads the served registers and explains a refused connection`() {
        // Each line is "register=value", loaded by the Modbus stub on top of the spans it serves.
        val regs = File.createTempFile("regs", ".txt").apply {
            deleteOnExit()
            // Some values can be traced to the expected output: 104=25 becomes "25 C", 108=42
            // becomes "42 min" and 109=37 becomes "37%". From 1061=1362 and 1062=325 the first
            // module reads 13.62 V and 3.25 mΩ.
            writeText("100=230\n101=231\n102=229\n103=230\n104=25\n105=-1\n108=42\n109=37\n110=-1\n" +
                "111=230\n112=230\n113=230\n114=500\n116=1\n" +
                // one BACS string of three modules: temp, volts/100, Ri/100, alarm, equalizing
                "1060=24\n1061=1362\n1062=325\n1063=0\n1064=-1\n1065=25\n1066=1358\n1067=331\n1068=0\n1069=-1\n" +
                "1070=24\n1071=1360\n1072=402\n1073=2\n1074=-1\n")
        }
        val (p, port) = stub("stubs/modbus-responder/modbus_responder.py", "--span", "100:57:0",
            "--span", "1000:400:65535", "--file", regs.path)
        try {
            // The read goes over Modbus TCP to the stub's port instead of the default.
            val snap = Cs141.read("127.0.0.1", port = port)
            assertEquals(mapOf(
                "input_volts" to "230V / 231V / 229V", "bypass_volts" to "230V", "bypass_hz" to "50.0 Hz",
                "output_volts" to "230V / 230V / 230V", "output_load_percent" to "37%", "temperature_c" to "25 C",
                "runtime_minutes" to "42 min", "event" to "On battery", "ups_status" to "Output active, On battery",
            ), snap.parameters())
            val bacs = snap.bacs!!
            // Locale.US fixes the decimal point, so the strings compare the same on any machine.
            assertEquals(listOf("13.62", "13.58", "13.60"), bacs.modules.map { "%.2f".format(java.util.Locale.US, it.voltage) })
            assertEquals(listOf("3.25", "3.31", "4.02"), bacs.modules.map { "%.2f".format(java.util.Locale.US, it.impedanceMilliOhm) })
            // The third module's alarm register 1073=2 comes through as its alarmFlags.
            assertEquals(2, bacs.modules[2].alarmFlags)
        } finally {
            p.destroy()
        }
        val closed = closedPort()
        // Nothing listens on the closed port, so the connection is refused with an IOException.
        val e = assertFailsWith<java.io.IOException> { Cs141.read("127.0.0.1", port = closed) }
        // A refused connection is explained as Modbus being off on the card. Facts(null) carries
        // no Wi-Fi details.
        assertEquals(Cs141.modbusOffMessage("127.0.0.1"), Cs141.explain("127.0.0.1", e, CardCheck.Facts(null)).message)
        // A host that is not a valid address gets an address message instead, even though the
        // exception is the same.
        assertEquals("nowhere..x is not a valid address.", Cs141.explain("nowhere..x", e, CardCheck.Facts(null)).message)
    }

    @Test
    fun `Cs141 explains a Modbus exception from a card with another unit id`() {
        // The stub answers only for unit 7, so the reader's request draws a Modbus exception reply
        // rather than data.
        val (p, port) = stub("stubs/modbus-responder/modbus_responder.py", "--span", "100:57:0", "--unit", "7")
        try {
            val e = assertFailsWith<java.io.IOException> { Cs141.read("127.0.0.1", port = port) }
            val msg = Cs141.explain("127.0.0.1", e, CardCheck.Facts(null)).message
            // Modbus exception 11 on function 3 (read holding registers) is reported together with
            // the first register asked for.
            assertTrue("gateway target did not respond (code 11, function 3, register 100)" in msg, msg)
        } finally {
            p.destroy()
        }
    }

    @Test
    fun `GlInet logs in and moves the LAN onto the card's network`() {
        val (p, port) = stub("stubs/glinet-responder/glinet_responder.py", "--password", "goodlinux", "--alg", "5", "--hash", "sha256", "--drop-set")
        try {
            val router = GlInet(CardHttp.Jvm(), "127.0.0.1", port)
            // A wrong password comes back as a GlError carrying the router's error code -32000.
            val denied = assertFailsWith<GlInet.GlError> { router.login("wrong") }
            assertEquals(-32000, denied.code)
            val sid = router.login("goodlinux")
            assertTrue(router.info(sid).v4)
            val now = router.lan(sid)!!
            // The LAN values are router address, netmask, pool start and pool end.
            assertEquals(listOf("192.168.8.1", "255.255.255.0", "192.168.8.100", "192.168.8.249"), now.values)
            // The plan moves the router onto the card's network, at .200 with a pool from .201 to
            // .250 under a /24 netmask.
            val plan = MangoPlan.lanFor(CardWeb.FACTORY_IP, CardCheck.CardNet(), now)!!
            assertEquals(listOf("10.10.10.200", "255.255.255.0", "10.10.10.201", "10.10.10.250"), plan.values)
            // The router takes the change but never answers, as its own address moves.
            assertFalse(router.setLan(sid, now.changedTo(plan)).answered)
            val after = router.lan(sid)!!
            assertEquals(plan.values, after.values)
            assertEquals("static", after.raw["proto"]?.toString()?.trim('"'))
            // Once the LAN already sits on the card's network, lanFor returns null, meaning
            // nothing is left to change.
            assertNull(MangoPlan.lanFor(CardWeb.FACTORY_IP, CardCheck.CardNet(), after))
            assertEquals(listOf("10.10.10.10", "192.168.8.120"), router.neighbors(sid))
        } finally {
            p.destroy()
        }
    }

    /** Sockets whose connect goes to [ports]' mapping of the port asked for, else to a closed port. */
    private fun remap(ports: Map<Int, Int>, closed: Int) = object : SocketFactory() {
        override fun createSocket(): Socket = object : Socket() {
            override fun connect(endpoint: SocketAddress, timeout: Int) {
                val a = endpoint as InetSocketAddress
                // A port missing from the map goes to a port nothing listens on, so it is refused
                // rather than left without an answer.
                super.connect(InetSocketAddress(a.hostString, ports[a.port] ?: closed), timeout)
            }
        }
        // These overloads throw, so any connect that skips the remapping fails the test at once.
        override fun createSocket(host: String, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: String, port: Int, local: java.net.InetAddress, localPort: Int) = throw UnsupportedOperationException()
        override fun createSocket(host: java.net.InetAddress, port: Int) = throw UnsupportedOperationException()
        override fun createSocket(address: java.net.InetAddress, port: Int, local: java.net.InetAddress, localPort: Int) = throw UnsupportedOperationException()
    }

    @Test
    fun `CardCheck tells an open Modbus port from a refused one`() {
        val wifi = CardCheck.Wifi(listOf("127.0.0.5/8"), "127.0.0.1", validated = false, otherDefault = true)
        val closed = closedPort()
        ServerSocket(0).use { open ->
            val f = remap(mapOf(502 to open.localPort), closed)
            // The same factory is passed for both socket factory arguments.
            val facts = CardCheck.gather("127.0.0.1", wifi, f, f, timeoutMs = 1_000)
            assertEquals(CardCheck.Probe.OPEN, facts.cardModbus)
            assertEquals(CardCheck.Probe.REFUSED, facts.cardWeb)
            val report = CardCheck.report("127.0.0.1", facts)
            assertTrue(report.cardAnswers)
            assertEquals("Web page: refused (ports 80 and 443). Modbus: answers (port 502).", report.result)
            assertEquals("The card at 127.0.0.1 answers on Modbus, so a pull should work.", report.message)
            assertTrue(CardCheck.Step(true, "Mango answers at 127.0.0.1") in report.steps)
        }
        // With nothing mapped, every probe is refused.
        val f = remap(emptyMap(), closed)
        val shut = CardCheck.gather("127.0.0.1", wifi, f, f, timeoutMs = 1_000)
        assertEquals(CardCheck.Probe.REFUSED, shut.cardModbus)
        // A refused Modbus port gives the same text that Cs141.explain gives for a refused read.
        assertEquals(Cs141.modbusOffMessage("127.0.0.1"), CardCheck.diagnose("127.0.0.1", shut))
        assertEquals("The card is there but Modbus is off: turn on Modbus over TCP on the card", CardCheck.headline("127.0.0.1", shut))
        // No answer anywhere: the tablet on the Mango's network, the card on the factory address.
        val silent = CardCheck.Facts(CardCheck.Wifi(listOf("192.168.8.120/24"), "192.168.8.1", true, false),
            CardCheck.Probe.OPEN, CardCheck.Probe.NO_ANSWER, CardCheck.Probe.NO_ANSWER, cardWebTls = CardCheck.Probe.NO_ANSWER)
        val advice = CardCheck.diagnose("10.10.10.10", silent)
        assertTrue("different networks" in advice && "Router IP address 10.10.10.200, Netmask 255.255.255.0, Start IP 10.10.10.201, End IP 10.10.10.250" in advice, advice)
        assertEquals("The tablet is on 192.168.8.x but the card is 10.10.10.10: they cannot reach each other", CardCheck.headline("10.10.10.10", silent))
    }

    @Test
    fun `CardWeb escalates to the home page and then https, never twice`() {
        // HTTP_ERROR on a device page moves to the http home page, then to the https home page.
        // After https, next returns nothing more, so no URL is tried twice.
        assertEquals(listOf("http://10.10.10.10/www/devices/ups/page", "http://10.10.10.10/", "https://10.10.10.10/"),
            CardWeb.order(Cs141.upsPageUrl("10.10.10.10"), CardWeb.Fault.HTTP_ERROR).let { it + listOfNotNull(CardWeb.next(it.last(), CardWeb.Fault.REFUSED, it.toSet())) })
        // NO_ANSWER skips the http home page and goes straight to https.
        assertEquals(listOf("http://10.10.10.10/www/devices/bacs/page", "https://10.10.10.10/"),
            CardWeb.order(Cs141.bacsPageUrl("10.10.10.10"), CardWeb.Fault.NO_ANSWER))
        // An https page falls back only to the https home page.
        assertEquals(listOf("https://10.10.10.10/x", "https://10.10.10.10/"), CardWeb.order("https://10.10.10.10/x", CardWeb.Fault.NOT_FOUND))
        // Neither a certificate fault on https nor an unparseable URL leads anywhere further.
        assertNull(CardWeb.next("https://10.10.10.10/x", CardWeb.Fault.CERTIFICATE))
        assertNull(CardWeb.next("not a url", CardWeb.Fault.NO_ANSWER))
        // faultOf maps the browser error code and description. Code -11 counts as a certificate
        // fault even with no description.
        assertEquals(CardWeb.Fault.REFUSED, CardWeb.faultOf(-6, "net::ERR_CONNECTION_REFUSED"))
        assertEquals(CardWeb.Fault.CERTIFICATE, CardWeb.faultOf(-11, "net::ERR_SSL_PROTOCOL_ERROR"))
        assertEquals(CardWeb.Fault.CERTIFICATE, CardWeb.faultOf(-11, null))
        assertEquals(CardWeb.Fault.NO_ANSWER, CardWeb.faultOf(-8, "net::ERR_CONNECTION_TIMED_OUT"))
        assertTrue(CardWeb.acceptCertificate("10.10.10.10", listOf(" 10.10.10.10 ")))
        assertFalse(CardWeb.acceptCertificate("8.8.8.8", listOf("8.8.8.8")))
    }

    @Test
    fun `RequestCapture masks secrets in headers, urls and bodies`() {
        // One recorded exchange holds secrets in the query string, the auth header, cookies,
        // set-cookie, a JSON body and a form body.
        val rec = """{"ts":1,"url":"http://10.10.10.10/api?id=7&token=abc","status":200,""" +
            """"requestHeaders":{"Authorization":"Bearer eyJhbGci","Cookie":"sid=1; lang=en","Accept":"*/*"},""" +
            """"responseHeaders":{"set-cookie":"sid=x; Path=/; HttpOnly, other=y; Expires=Wed, 21 Oct 2026 07:28:00 GMT"},""" +
            """"requestBody":"{\"user\":\"admin\",\"password\":\"cs141-snmp\",\"nested\":{\"apiToken\":\"t\"}}",""" +
            """"responseBody":"user=admin&pwd=x y"}"""
        val out = RequestCapture.redact(rec)
        val o = kotlinx.serialization.json.Json.parseToJsonElement(out) as kotlinx.serialization.json.JsonObject
        // Follows the given keys through nested JSON objects and returns the primitive's content.
        fun s(vararg path: String) = path.fold<String, kotlinx.serialization.json.JsonElement>(o) { e, k -> (e as kotlinx.serialization.json.JsonObject)[k]!! }
            .let { (it as kotlinx.serialization.json.JsonPrimitive).content }
        // Only the token parameter's value is masked, and id is kept.
        assertEquals("http://10.10.10.10/api?id=7&token=***", s("url"))
        assertEquals("Bearer ***", s("requestHeaders", "Authorization"))
        // Every cookie value is masked while the cookie names are kept.
        assertEquals("sid=***; lang=***", s("requestHeaders", "Cookie"))
        assertEquals("*/*", s("requestHeaders", "Accept"))
        // In set-cookie, attributes such as Path, HttpOnly and Expires stay readable, and only the
        // cookie values are masked.
        assertEquals("sid=***; Path=/; HttpOnly, other=***; Expires=Wed, 21 Oct 2026 07:28:00 GMT", s("responseHeaders", "set-cookie"))
        // Inside the JSON body, password and the nested apiToken are masked, and user is kept.
        assertEquals("""{"user":"admin","password":"***","nested":{"apiToken":"***"}}""", s("requestBody"))
        // In a form body the value is masked up to the space, so "x y" becomes "*** y".
        assertEquals("user=admin&pwd=*** y", s("responseBody"))
        assertEquals("200", s("status"))
        // Text that is not valid JSON still has its password value masked.
        assertEquals("""{"password":"***", "x""", RequestCapture.redact("""{"password":"hunter2", "x"""))
    }
}
