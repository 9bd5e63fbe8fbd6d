/*
 * Starts a scale on a local port for each reading. It checks the weight queryWeight returns for
 * each protocol, for signed values, and when nothing listens.
 */
package com.dortano.core.data.scale

import com.dortano.core.model.ScaleConfig
import com.dortano.core.model.ScaleProtocol
import com.dortano.stubs.FakeNetworkScale
import com.ionspin.kotlin.bignum.decimal.BigDecimal
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class ScaleClientTest {
    private fun weighOn(protocol: ScaleProtocol, weight: String) = FakeNetworkScale(weight).use { scale ->
        runBlocking { ScaleClient(ScaleConfig(protocol, scale.host, scale.port), Dispatchers.IO).queryWeight() }
    }

    @Test
    fun readsTheWeightInEachProtocol() {
        // The trailing zero of 12.50 must not matter: the reading has to equal 12.5.
        assertEquals(BigDecimal.parseString("12.5"), weighOn(ScaleProtocol.SMA, "12.50"))
        // A leading plus sign is accepted.
        assertEquals(BigDecimal.parseString("340"), weighOn(ScaleProtocol.ENQ, "+340"))
        assertEquals(BigDecimal.parseString("7.25"), weighOn(ScaleProtocol.MT_SICS, "7.25"))
    }

    @Test
    fun negativeWeightsKeepTheirSign() {
        assertEquals(BigDecimal.parseString("-1.5"), weighOn(ScaleProtocol.ENQ, "-1.5"))
        assertEquals(BigDecimal.parseString("-0.25"), weighOn(ScaleProtocol.MT_SICS, "-0.25"))
    }

    @Test
    fun noScaleListeningGivesNull() {
        // Binds a free port and closes it at once, leaving a port with, most likely, nothing
        // listening.
        val closedPort = ServerSocket(0).use { it.localPort }
        val client = ScaleClient(ScaleConfig(ScaleProtocol.ENQ, "127.0.0.1", closedPort), Dispatchers.IO)

        // No listener gives null rather than an exception.
        assertNull(runBlocking { client.queryWeight() })
    }
}
