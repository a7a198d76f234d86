package com.calreza.data.preferences

const val CURRENT_CONSENT_VERSION = 1
