/*
 * Renders a full-width rounded card with an icon, a headline and a body text, all switched by one
 * flag. False shows the lock icon, the card texts and a trailing button that calls onUpgradeClick.
 * True shows the hourglass icon and the pending texts. The flag is read on every recomposition, so
 * the parent decides which state appears and the card keeps no state of its own.
 */
package com.calreza.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.calreza.R
import com.calreza.ui.theme.paywallContainerColor
import com.calreza.ui.theme.paywallContentColor

/**
 * Paywall status card.
 * When [isPendingPurchase] is true it shows the pending texts instead and hides the button.
 */
@Composable
fun PaywallStatusCard(
    isPendingPurchase: Boolean,
    onUpgradeClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both colors are resolved once per composition and shared, so the icon and both texts use the
    // same content color against the container.
    val containerColor: Color = paywallContainerColor()
    val contentColor: Color = paywallContentColor()
    val cardColors = CardDefaults.cardColors(containerColor = containerColor)

    // mergeDescendants makes accessibility services read the icon, headline and body as one node,
    // and the test tag lets UI tests find the card in either state.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("paywall-status-card")
            .semantics(mergeDescendants = true) {},
        shape = RoundedCornerShape(24.dp),
        colors = cardColors,
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, with no content description, because the headline beside
                // it already states the status.
                Icon(
                    imageVector = when {
                        isPendingPurchase -> Icons.Outlined.HourglassTop
                        else -> Icons.Outlined.Lock
                    },
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = contentColor,
                )
                Spacer(modifier = Modifier.width(12.dp))
                // Heading semantics let screen-reader users jump straight to the headline.
                Text(
                    text = if (isPendingPurchase) {
                        stringResource(R.string.paywall_pending_headline)
                    } else {
                        stringResource(R.string.paywall_card_headline)
                    },
                    color = contentColor,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = if (isPendingPurchase) {
                    stringResource(R.string.paywall_pending_body)
                } else {
                    stringResource(R.string.paywall_card_body)
                },
                color = contentColor,
                style = MaterialTheme.typography.bodyMedium,
            )
            // While a purchase is pending no button is composed, so onUpgradeClick cannot fire
            // until the parent passes false again.
            if (!isPendingPurchase) {
                Spacer(modifier = Modifier.height(12.dp))
                // The full-width Box with CenterEnd alignment pushes the button to the trailing
                // edge, which is the left side in right-to-left layouts.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    FilledTonalButton(onClick = onUpgradeClick) {
                        Text(stringResource(R.string.paywall_card_learn_more))
                    }
                }
            }
        }
    }
}
