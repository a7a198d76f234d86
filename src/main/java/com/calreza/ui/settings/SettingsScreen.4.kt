package com.calreza.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Reading value from composition registers the read, so the calling composable recomposes whenever
 * the settings state changes.
 */
private fun currentSettingsState(state: State<SettingsState>): SettingsState = state.value


/**
 * The ColumnScope receiver restricts this to Column content; the inner Column keeps the row and
 * its button together as one block.
 */
@Composable
private fun ColumnScope.privacyCardContent(viewModel: SettingsViewModel, state: State<SettingsState>, showPrivacyDialog: MutableState<Boolean>) {
    Column {
        ListItem(
            headlineContent = { Text("Quyền riêng tư cục bộ") },
            supportingContent = {
                Text(
                    text = "Lumetra lưu sở thích và dữ liệu năng suất trên thiết bị này. " +
                        "Chưa dùng backend, phân tích hoặc mất mát dữ liệu qua iCloud/Firebase.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.Lock,
                    contentDescription = "Biểu tượng riêng tư cục bộ",
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = { privacyRowTrailing(viewModel, state) },
        )
        // The 56.dp start inset places the button under the ListItem text instead of under the
        // leading icon.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 56.dp, top = 4.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This only sets the flag and never clears it here; closing the dialog is left to
            // whoever holds showPrivacyDialog.
            TextButton(
                onClick = { showPrivacyDialog.value = true },
                modifier = Modifier.testTag("privacy_learn_more"),
            ) { Text("Tìm hiểu thêm →") }
        }
    }
}

// ── About UI ──────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.contactRowContent(viewModel: SettingsViewModel) {
        // The whole row is the tap target and only sends OpenContact; opening the email app is
        // left to the view model. The test tag locates this row in UI tests.
        ListItem(
            headlineContent = { Text("Liên hệ Lumetra") },
            modifier = Modifier
                .clickable { viewModel.onEvent(SettingsEvent.OpenContact) }
                .testTag("settings_contact_row"),
            supportingContent = { Text("Email: help@lumetra.example") },
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.Email,
                    contentDescription = "Biểu tượng email liên hệ",
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = {
                Icon(
                    imageVector = Icons.Default.OpenInNew,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        )
}

/**
 * The trailing icon here carries its own content description, so TalkBack reads it as well as the
 * headline.
 */
@Composable
private fun ColumnScope.reportBugRowContent(viewModel: SettingsViewModel) {
        ListItem(
            headlineContent = { Text("Báo lỗi / góp ý") },
            modifier = Modifier.clickable { viewModel.onEvent(SettingsEvent.OpenReportBug) },
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.BugReport,
                    contentDescription = "Biểu tượng báo cáo lỗi",
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
            trailingContent = {
                Icon(
                    imageVector = Icons.Default.OpenInNew,
                    contentDescription = "Biểu tượng mở ngoài",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        )
}

@Composable
private fun ColumnScope.versionRowContent(state: State<SettingsState>) {
        // The version is shown with a "v" prefix, so "1.2.0" appears as "v1.2.0" and an empty
        // versionName shows just "v".
        ListItem(
            headlineContent = { Text("Phiên bản Lumetra") },
            supportingContent = {
                Text(
                    text = "v${state.value.versionName}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.Info,
                    contentDescription = "Biểu tượng phiên bản",
                    tint = MaterialTheme.colorScheme.primary,
                )
            },
        )
}
