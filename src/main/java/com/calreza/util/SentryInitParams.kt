package com.calreza.util

/**
 * What Sentry is initialised with: the DSN to send to, the environment tag (debug or release)
 * and the release name.
 */
data class SentryInitParams(
    val dsn: String,
    val environment: String,
    val release: String,
)
