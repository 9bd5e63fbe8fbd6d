/*
 * Stand-in for a network scale (a device, not rebuilt here): a TCP server on a free port of
 * 127.0.0.1 that reports one given weight, answering each request in the protocol it belongs to.
 */
package com.dortano.stubs

import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketException
import kotlin.concurrent.thread

class FakeNetworkScale(private val weight: String) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val host: String = server.inetAddress.hostAddress
    val port: Int = server.localPort

    init {
        thread(isDaemon = true, name = "fake-scale") {
            try {
                while (true) server.accept().use { socket ->
                    reply(socket.getInputStream())?.let {
                        socket.getOutputStream().write(it.toByteArray())
                        socket.getOutputStream().flush()
                    }
                }
            } catch (closed: SocketException) {
                // close() ends the accept loop
            }
        }
    }

    /**
     * The SI answer is always S S (stable), where MT-SICS sends S D for an unstable reading.
     */
    private fun reply(input: InputStream): String? = when (input.read()) {
        // ENQ: the weight as text
        0x05 -> "ST,GS,$weight kg\r\n"
        // MT-SICS "SI" CR LF: one line, stable or not
        'S'.code -> "S S ${weight.padStart(10)} kg\r\n".takeIf { readUntil(input, '\n') == "I\r" }
        // SMA LF W CR: 20 bytes, the weight field padded in bytes 6 to 16
        '\n'.code -> "\n0G   ${weight.padStart(10)} kg\r".takeIf { readUntil(input, '\r') == "W" }
        else -> null
    }

    private fun readUntil(input: InputStream, end: Char): String = buildString {
        while (true) {
            val c = input.read()
            if (c < 0 || c == end.code) break
            append(c.toChar())
        }
    }

    override fun close() = server.close()
}
