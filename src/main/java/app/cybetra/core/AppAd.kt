package app.cybetra.core

import kotlinx.serialization.Serializable

/**
 * One ad card. Only id, placement, headline and clickUrl are required;
 * the remaining fields default to null when absent.
 */
@Serializable
data class AppAd(
    val id: String,
    val placement: String,
    val headline: String,
    val body: String? = null,
    val brand: String? = null,
    val brandIcon: String? = null,
    val image: String? = null,
    val cta: String? = null,
    val clickUrl: String,
)
