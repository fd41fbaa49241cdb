/*
 * Pairs a list of public ideas with a single hasMore flag.
 */
package app.cybetra.core

data class PublicPage(
    val ideas: List<PublicIdea>,
    val hasMore: Boolean
)
