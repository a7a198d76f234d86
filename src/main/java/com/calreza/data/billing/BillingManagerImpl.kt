package com.calreza.data.billing

private const val TAG = "BillingManager"
