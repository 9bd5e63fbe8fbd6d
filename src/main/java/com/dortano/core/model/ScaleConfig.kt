package com.dortano.core.model

/**
 * Where the network scale listens and which protocol it speaks.
 */
data class ScaleConfig(
    val protocol: ScaleProtocol,
    val host: String,
    val port: Int,
)

/**
 * Each value selects the request ScaleClient sends and the way it reads the reply.
 */
enum class ScaleProtocol {
    SMA,
    ENQ,
    MT_SICS,
}
