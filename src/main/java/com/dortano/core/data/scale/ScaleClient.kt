/*
 * Reads one weight from a network scale over TCP, choosing the request command from the configured
 * protocol. queryWeight switches on settings.protocol, runs the matching private request on the
 * given dispatcher and turns an IOException into null. Each request opens its own selector manager
 * and socket, writes one command, makes a single readAvailable into a 4 KiB buffer and parses the
 * weight text with DecimalParser. The use blocks close the socket and selector when the request
 * ends, so no state is kept between calls.
 */
package com.dortano.core.data.scale

import co.touchlab.kermit.Logger
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.dortano.core.data.util.DecimalParser
import com.dortano.core.model.ScaleConfig
import com.dortano.core.model.ScaleProtocol
import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.readAvailable
import io.ktor.utils.io.writeByte
import io.ktor.utils.io.writeStringUtf8
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

class ScaleClient(
    private val settings: ScaleConfig,
    private val dispatcher: CoroutineDispatcher,
) {
    private val logger = Logger.withTag("ScaleClient")

    /**
     * Returns null when the channel closes before data arrives, when no number is found or when an
     * IOException is thrown. Only IOException is caught here, so other exceptions reach the
     * caller.
     */
    suspend fun queryWeight(): BigDecimal? = withContext(dispatcher) {
        try {
            when (settings.protocol) {
                ScaleProtocol.SMA -> requestSmaWeight()
                ScaleProtocol.ENQ -> requestEnqWeight()
                ScaleProtocol.MT_SICS -> requestMtSicsWeight()
            }
        } catch (e: IOException) {
            logger.e(e) { "Error querying scale" }
            null
        }
    }

    private suspend fun requestEnqWeight(): BigDecimal? =
        SelectorManager(dispatcher).use { selectorManager ->
            aSocket(selectorManager).tcp().connect(settings.host, settings.port)
                .use { socket ->
                    val readChannel = socket.openReadChannel()
                    // autoFlush sends the one-byte request at once; without it the byte could stay
                    // buffered while readAvailable waits for a reply.
                    val writeChannel = socket.openWriteChannel(autoFlush = true)

                    // Send ENQ character (0x05)
                    writeChannel.writeByte(0x05.toByte())

                    // Read the response
                    val buffer = ByteArray(1024 * 4)
                    val n = readChannel.readAvailable(buffer)

                    // A negative count means the channel closed before any byte arrived. Returning
                    // here also keeps copyOfRange from getting a negative end.
                    if (n < 0) {
                        return@use null
                    }

                    val data = buffer.copyOfRange(0, n)
                    logger.i { "Read data ($n): ${data.decodeToString()}" }

                    val text = data.decodeToString()

                    // Takes the first run of digits and dots anywhere in the reply, with a minus
                    // sign before it, so "-1.5 kg" yields "-1.5".
                    val weight = Regex("-?[0-9.]+").find(text)?.value

                    logger.i { "Read weight from scale: $weight" }

                    if (weight != null) {
                        DecimalParser.parse(weight)
                    } else {
                        null
                    }
                }
        }

    private suspend fun requestMtSicsWeight(): BigDecimal? =
        SelectorManager(dispatcher).use { selectorManager ->
            aSocket(selectorManager).tcp().connect(settings.host, settings.port)
                .use { socket ->
                    val readChannel = socket.openReadChannel()
                    val writeChannel = socket.openWriteChannel(autoFlush = true)

                    writeChannel.writeStringUtf8("SI\r\n")

                    val buffer = ByteArray(1024 * 4)
                    // Only the bytes available from this single read are parsed, so the weight
                    // must arrive in this one chunk.
                    val n = readChannel.readAvailable(buffer)

                    if (n < 0) {
                        return@use null
                    }

                    val data = buffer.copyOfRange(0, n)
                    logger.i { "Read data ($n): ${data.decodeToString()}" }

                    val text = data.decodeToString()

                    // Uses the same extraction as the ENQ path. For a reply such as "S S     12.34
                    // g", the letters hold no digits, so the match is "12.34".
                    val weight = Regex("-?[0-9.]+").find(text)?.value

                    logger.i { "Read weight from scale: $weight" }

                    if (weight != null) {
                        DecimalParser.parse(weight)
                    } else {
                        null
                    }
                }
        }

    private suspend fun requestSmaWeight(): BigDecimal? =
        SelectorManager(dispatcher).use { selectorManager ->
            aSocket(selectorManager).tcp().connect(settings.host, settings.port)
                .use { socket ->
                    val readChannel = socket.openReadChannel()
                    val writeChannel = socket.openWriteChannel(autoFlush = true)

                    // SMA weight request command
                    writeChannel.writeStringUtf8("\nW\r")

                    var buffer = ByteArray(1024 * 4)
                    val n = readChannel.readAvailable(buffer)

                    if (n < 0) {
                        return@use null
                    }

                    // The buffer is replaced by the trimmed copy, so the logging and decoding
                    // below see only the received bytes.
                    buffer = buffer.copyOfRange(0, n)
                    logger.i { "Read data ($n): ${buffer.decodeToString()}" }

                    // A length other than 20 is only logged. Parsing still goes on whenever at
                    // least 16 bytes arrived.
                    if (n != 20) {
                        logger.e { "Unexpected weight response: ${buffer.decodeToString()}" }
                    }

                    // The guard keeps decodeToString(6, 16) inside the trimmed buffer.
                    if (n < 16) {
                        return@use null
                    }

                    // The weight is taken from byte indices 6 through 15, with the end exclusive.
                    // If those ten bytes read "    12.500", trim gives "12.500" for DecimalParser.
                    val stringData = buffer.decodeToString(6, 16).trim()

                    logger.i { "Read weight from scale: $stringData" }

                    DecimalParser.parse(stringData)
                }
        }
}
