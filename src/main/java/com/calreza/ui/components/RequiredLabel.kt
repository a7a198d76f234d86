package com.calreza.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import com.calreza.R

/**
 * Mark required fields with a styled `*` after the label, drawn in the theme's
 * error color. Screen readers announce the localized required-suffix string instead.
 */
@Composable
fun RequiredLabel(
  label: String,
  modifier: Modifier = Modifier,
) {
  val required = stringResource(R.string.common_required_suffix, label)
  val annotated =
    buildAnnotatedString {
      append(label)
      withStyle(SpanStyle(color = MaterialTheme.colorScheme.error)) {
        append(" *")
      }
    }
  // A single Text holds the label and the appended asterisk; its content
  // description is replaced with the localized "required" announcement.
  Text(
    text = annotated,
    modifier = modifier.semantics { contentDescription = required },
  )
}
