/*
 * Serializable wrapper for one optional AppAd; a missing ad field decodes as null.
 */
package app.cybetra.api

import app.cybetra.core.AppAd
import kotlinx.serialization.Serializable

@Serializable internal data class AdEnvelope(val ad: AppAd? = null)
