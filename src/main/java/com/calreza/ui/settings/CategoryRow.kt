package com.calreza.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.R
import com.calreza.data.model.Category
import com.calreza.ui.TestTags

/**
 * One category in the categories list, drawn as a card whose corners follow its place in the
 * section (see [cardShape]). The delete button appears only when the row is editable and a
 * delete action is given.
 */
@Composable
fun CategoryRow(
    row: Category,
    isEditable: Boolean,
    isFirst: Boolean,
    isLast: Boolean,
    onDelete: (() -> Unit)?,
) {
    // Interior rows sit 2dp apart so the section reads as one card with thin joins.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 16.dp, top = if (isFirst) 0.dp else 2.dp)
            .testTag(TestTags.customCategoryItem(row.id)),
        shape = cardShape(isFirst = isFirst, isLast = isLast),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        ListItem(
            headlineContent = { Text(row.label) },
            trailingContent = if (isEditable && onDelete != null) {
                {
                    IconButton(onClick = onDelete) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = stringResource(R.string.action_delete),
                        )
                    }
                }
            } else {
                null
            },
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        )
    }
}
