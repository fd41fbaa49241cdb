package app.cybetra.api

import kotlinx.serialization.Serializable

/**
 * The property name "client" is the serialized key.
 */
@Serializable internal data class ClientDto(val client: String)
