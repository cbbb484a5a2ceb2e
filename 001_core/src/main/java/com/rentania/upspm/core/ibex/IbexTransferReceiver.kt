package com.rentania.upspm.core.ibex

/**
 * Reassembles one Ibex transfer from the notification chunks into an image
 * of [expectedSize] bytes.
 *
 * The image's first bytes are the ASCII tag "pqmJ"; reassembly starts at
 * that tag, and bytes received before it are discarded.
 */
class IbexTransferReceiver(private val expectedSize: Int = IbexDump.EXPECTED_SIZE) {
    /**
     * The buffer is never cleared, so bytes from an earlier transfer stay until overwritten;
     * image() copies it only after count reaches expectedSize.
     */
    private val buffer = ByteArray(expectedSize)
    private var count = 0
    private var synced = false
    /**
     * Sliding window of the last SIGNATURE.size bytes seen before sync; a tag split across two
     * notifications still matches.
     */
    private val pending = ArrayList<Byte>(8)

    val received: Int get() = count
    val isComplete: Boolean get() = count >= expectedSize
    val progress: Float get() = count.toFloat() / expectedSize

    /** Feeds the bytes of one notification; returns true once all is received. */
    fun feed(chunk: ByteArray, length: Int = chunk.size): Boolean {
        var i = 0
        if (!synced) {
            // Stops at the byte that completes the tag, so the rest of this same chunk is copied
            // below as data.
            while (i < length && !synced) {
                pending += chunk[i++]
                if (pending.size > SIGNATURE.size) pending.removeAt(0)
                if (pending.size == SIGNATURE.size &&
                    pending.indices.all { pending[it] == SIGNATURE[it] }
                ) {
                    synced = true
                    // The tag itself is kept as the image's first bytes, so count starts at 4, not
                    // 0.
                    SIGNATURE.indices.forEach { buffer[it] = SIGNATURE[it] }
                    count = SIGNATURE.size
                }
            }
        }
        if (synced) {
            // Bytes past expectedSize are dropped; with the default 4100, a sync plus 4096 more
            // bytes completes the image.
            val n = minOf(length - i, expectedSize - count)
            if (n > 0) {
                System.arraycopy(chunk, i, buffer, count, n)
                count += n
            }
        }
        return isComplete
    }

    /** The reassembled image; only valid once [isComplete]. */
    fun image(): ByteArray {
        check(isComplete) { "Transfer incomplete: $count of $expectedSize bytes" }
        return buffer.copyOf()
    }

    fun reset() {
        count = 0
        synced = false
        pending.clear()
    }

    companion object {
        val SIGNATURE: ByteArray = IbexDump.SIGNATURE.toByteArray(Charsets.US_ASCII)
    }
}
