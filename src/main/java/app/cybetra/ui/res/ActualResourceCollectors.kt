/*
 * Builds one lookup table per resource kind, keyed by resource name, and exposes each as a
 * read-only Map through an extension property on Res. Each table is built lazily on first access
 * and then reused. Only the font table gets entries, via _collectCommonMainFont0Resources; the
 * drawable, string, string-array and plural tables are returned with no entries.
 */
@file:OptIn(InternalResourceApi::class)

package app.cybetra.ui.res

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResources by lazy {
    val map = mutableMapOf<String, DrawableResource>()

    map
}
private val allStringResources by lazy {
    val map = mutableMapOf<String, StringResource>()

    map
}
private val allStringArrayResources by lazy {
    val map = mutableMapOf<String, StringArrayResource>()

    map
}
private val allPluralStringResources by lazy {
    val map = mutableMapOf<String, PluralStringResource>()

    map
}
private val allFontResources by lazy {
    val map = mutableMapOf<String, FontResource>()
    // Filling happens inside the lazy block, so both fonts are registered once, on the first read
    // of Res.allFontResources.
    _collectCommonMainFont0Resources(map)

    map
}
/**
 * Each property hands out the mutable map typed as Map, so callers cannot add entries through it.
 */
internal val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResources
internal val Res.allStringResources: Map<String, StringResource>
    get() = allStringResources
internal val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResources
internal val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResources
internal val Res.allFontResources: Map<String, FontResource>
    get() = allFontResources
