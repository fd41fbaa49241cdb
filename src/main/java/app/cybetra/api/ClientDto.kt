package app.cybetra.api

import kotlinx.serialization.Serializable

/**
 * The property name "client" is the serialized key; private, so visible only in this file.
 */
@Serializable internal data class ClientDto(val client: String)
