/*
 * Lists the two kinds of report: a bug or a suggestion.
 */
package com.calreza.ui.reportbug

enum class ReportType { BUG, SUGGESTION }
