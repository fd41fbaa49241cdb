/*
 * Renders one sponsored item as a tappable row. It reports an impression to Ads once per ad id
 * and, on tap, reports a click and opens the ad's clickUrl. The layout is a text column (brand
 * line, headline, optional body and call-to-action pill) beside an optional square image, and each
 * null optional field drops both its element and its spacer.
 */
package app.cybetra.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.cybetra.core.Ads
import app.cybetra.core.AppAd
import coil3.compose.AsyncImage
import androidx.compose.ui.semantics.Role

/**
 * Sponsored list row. Uses coil for the brand icon and creative image,
 * plus an explicit "Sponsored" label.
 */
@Composable
fun AdCard(ad: AppAd, ads: Ads, modifier: Modifier = Modifier) {
    val c = PadTheme.colors
    val uri = LocalUriHandler.current

    // Keyed on ad.id, so shown runs when the card enters composition and again only if this slot
    // receives a different id; recompositions with the same id do not report again.
    LaunchedEffect(ad.id) { ads.shown(ad) }

    // Modifier order matters: clip precedes clickable so the ripple stays inside the rounded
    // corners, and the inner 12.dp padding follows clickable so it is part of the tap area while
    // the outer 6.dp is not. On tap the click is reported first, and runCatching absorbs any
    // failure from openUri, so a URL nothing can open still counts as a click without crashing.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, c.faint, RoundedCornerShape(18.dp))
            .clickable { ads.clicked(ad); runCatching { uri.openUri(ad.clickUrl) } }
            .semantics(mergeDescendants = true) {
                // mergeDescendants lets accessibility services announce the whole row as a single
                // button with this label instead of reading each text separately.
                role = Role.Button
                contentDescription = "Sponsored: ${ad.headline}"
            }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) gives the column whatever width remains after the optional 76.dp image and
        // the 12.dp gap.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ad.brandIcon?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // listOfNotNull drops a null brand, so the label reads either "Brand · Sponsored"
                // or just "Sponsored".
                Text(
                    text = listOfNotNull(ad.brand, "Sponsored").joinToString(" · "),
                    color = c.muted, fontSize = 12.sp, maxLines = 1,
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(text = ad.headline, color = c.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                 maxLines = 2, overflow = TextOverflow.Ellipsis)
            ad.body?.let {
                Spacer(Modifier.height(2.dp))
                Text(text = it, color = c.muted, fontSize = 13.sp, maxLines = 2,
                     overflow = TextOverflow.Ellipsis)
            }
            ad.cta?.let {
                Spacer(Modifier.height(8.dp))
                // RoundedCornerShape(50) is a percentage, so the corners form fully rounded pill
                // ends.
                Text(
                    text = it,
                    color = c.accentText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(c.surface)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
        }
        // The surface background fills the rounded 76.dp box behind the cropped image.
        ad.image?.let {
            AsyncImage(
                model = it,
                contentDescription = null,
                modifier = Modifier.size(76.dp).clip(RoundedCornerShape(14.dp)).background(c.surface),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
