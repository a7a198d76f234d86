package com.calreza

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.calreza.ui.theme.CalrezaTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Set on every onCreate, so a recreated instance also skips its first onResume.
     */
    private var skipNextRefresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val calrezaApp = application as CalrezaApplication

        // Connect first, then skip one resume refresh.
        calrezaApp.billingManager.startConnection()
        skipNextRefresh = true

        setContent {
            CalrezaTheme {
                MainContent(calrezaApp)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (skipNextRefresh) {
            skipNextRefresh = false
            return
        }
        
        val calrezaApp = application as CalrezaApplication
        calrezaApp.billingManager.refresh()
        
        // Refreshes run one after another in this order; lifecycleScope cancels any still pending
        // when the activity is destroyed.
        lifecycleScope.launch {
            calrezaApp.vehicleRepository.refresh()
            calrezaApp.recordRepository.refresh()
            calrezaApp.categoryRepository.refresh()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Billing stays connected across configuration changes and ends only when the activity
        // goes away for good.
        if (!isChangingConfigurations) {
            val calrezaApp = application as CalrezaApplication
            calrezaApp.billingManager.endConnection()
        }
    }
}
