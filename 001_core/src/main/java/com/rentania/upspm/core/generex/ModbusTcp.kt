package com.rentania.upspm.core.generex

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.SocketFactory

/**
 * A Modbus/TCP client for reading holding registers (function 3): one request at a time
 * over one socket, each framed with the MBAP header (transaction id, protocol 0, length,
 * unit id).
 *
 * An exception reply is thrown as IOException("Modbus exception <code> for function <fn>
 * at <addr>"), the text [Cs141.explain] reads. Socket errors go up as they are
 * ("Connection refused", "connect timed out", "Read timed out").
 */
class ModbusTcp(
    private val host: String,
    private val port: Int = 502,
    private val unitId: Int = 1,
    private val timeoutMs: Int = 5_000,
    /** Opens the socket, e.g. one bound to a particular network; null takes the default. */
    private val socketFactory: SocketFactory? = null,
) : Closeable {

    private var socket: Socket? = null
    private var input: DataInputStream? = null
    private var output: OutputStream? = null
    private var transaction = 0

    /** Opens the connection; a second call while connected does nothing. */
    fun connect() {
        if (socket?.isConnected == true && socket?.isClosed == false) return
        val s = (socketFactory ?: SocketFactory.getDefault()).createSocket()
        try {
            s.connect(InetSocketAddress(host, port), timeoutMs)
            s.soTimeout = timeoutMs
            s.tcpNoDelay = true
        } catch (e: IOException) {
            runCatching { s.close() }
            throw e
        }
        socket = s
        input = DataInputStream(s.getInputStream())
        output = s.getOutputStream()
    }

    /**
     * One FC03 read of [count] (1..125) holding registers from [start], each 0..65535.
     * Connects first when not connected yet.
     */
    fun readRegisters(start: Int, count: Int): IntArray {
        require(count in 1..MAX_READ) { "count $count outside 1..$MAX_READ" }
        require(start in 0..0xFFFF && start + count <= 0x10000) { "register $start+$count out of range" }
        if (socket == null) connect()
        val out = output!!
        val inp = input!!
        val tid = (++transaction) and 0xFFFF
        val frame = byteArrayOf(
            (tid shr 8).toByte(), tid.toByte(),
            0, 0,                       // protocol id: Modbus
            0, 6,                       // bytes that follow: unit, function, address, count
            unitId.toByte(),
            FC_READ_HOLDING.toByte(),
            (start shr 8).toByte(), start.toByte(),
            (count shr 8).toByte(), count.toByte(),
        )
        out.write(frame)
        out.flush()

        // Replies to an older transaction (a late answer to a request that timed out) are
        // skipped; anything else that does not fit is an error.
        while (true) {
            val head = ByteArray(7)
            inp.readFully(head)
            val rtid = u16(head, 0)
            val proto = u16(head, 2)
            val len = u16(head, 4)
            if (proto != 0) throw IOException("Modbus reply with protocol id $proto")
            if (len < 2 || len > 254) throw IOException("Modbus reply with bad length $len")
            val pdu = ByteArray(len - 1)
            inp.readFully(pdu)
            if (rtid != tid) continue
            val fn = pdu[0].toInt() and 0xFF
            if (fn == (FC_READ_HOLDING or 0x80)) {
                val code = if (pdu.size > 1) pdu[1].toInt() and 0xFF else 0
                throw IOException("Modbus exception $code for function $FC_READ_HOLDING at $start")
            }
            if (fn != FC_READ_HOLDING) throw IOException("Modbus reply for function $fn, expected $FC_READ_HOLDING")
            val bytes = if (pdu.size > 1) pdu[1].toInt() and 0xFF else -1
            if (bytes != count * 2 || pdu.size < 2 + bytes) {
                throw IOException("Modbus reply with $bytes data bytes for $count registers at $start")
            }
            return IntArray(count) { i -> u16(pdu, 2 + i * 2) }
        }
    }

    /** [count] registers from [start] of any length, read [MAX_READ] at a time. */
    fun readSpan(start: Int, count: Int): IntArray {
        val out = IntArray(count)
        var done = 0
        while (done < count) {
            val n = minOf(MAX_READ, count - done)
            readRegisters(start + done, n).copyInto(out, done)
            done += n
        }
        return out
    }

    override fun close() {
        runCatching { socket?.close() }
        socket = null
        input = null
        output = null
    }

    private fun u16(b: ByteArray, i: Int): Int = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    companion object {
        /** Read holding registers. */
        const val FC_READ_HOLDING = 3

        /** The most registers one FC03 request may ask for. */
        const val MAX_READ = 125

        /** A register read as a signed 16-bit value: 65535 gives -1. */
        fun signed(v: Int): Int = v.toShort().toInt()
    }
}
