/*
 * Recreates what an earlier run leaves behind, a vehicle in the vault and optionally a saved
 * route, and checks where the app reopens. The TestWatcher sits between VaultRule and the compose
 * rule, so it writes into the temporary vault after that vault exists and before the activity is
 * created. Each test names its route through SavedRoute.
 */
package com.calreza

import android.content.Context
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import com.calreza.data.model.Vehicle
import com.calreza.ui.TestTags
import kotlinx.serialization.json.Json
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The route an earlier run left saved, set before MainActivity starts. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SavedRoute(val route: String)

/** Later starts: the app reopens where it was left, with the vault it had. */
@RunWith(RobolectricTestRunner::class)
class LaterStartTest {
    private val vault = VaultRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** A stored vehicle and the saved route of an earlier run. */
    private val earlierRun = object : TestWatcher() {
        override fun starting(description: Description) {
            val vehicle = Vehicle(id = "v1", nickname = "Civic", createdAt = "2024-01-01T00:00:00Z")
            File(vault.dir, "vehicles/v1").mkdirs()
            File(vault.dir, "vehicles/v1/vehicle.json").writeText(Json.encodeToString(Vehicle.serializer(), vehicle))
            description.getAnnotation(SavedRoute::class.java)?.let {
                // commit() writes synchronously, so the route is stored before the compose rule
                // starts the activity; tests without SavedRoute leave it unset.
                app.getSharedPreferences("calreza_navigation", Context.MODE_PRIVATE).edit().putString("last_route", it.route).commit()
            }
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(vault).around(earlierRun).around(compose)

    /**
     * Goes through the activity's back dispatcher on the UI thread, as a system back press does.
     */
    private fun pressBack() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    @SavedRoute("vehicle-detail|v1")
    fun savedRouteOpensOverItsParents() {
        compose.waitForText("Civic")
        compose.onNodeWithTag(TestTags.SCREEN_TITLE).assertTextEquals("Civic")

        // Back from the restored detail screen lands on the garage list, so the detail was opened
        // above it.
        pressBack()
        compose.waitForText(text(R.string.my_garage))
        compose.waitForTag(TestTags.vehicleItem("v1"))
    }

    @Test
    @SavedRoute("setup")
    fun setupIsNeverReopenedOnceAVaultIsSet() {
        // Even with setup saved as the route, a configured vault leads to the garage.
        compose.waitForText(text(R.string.my_garage))
        assertTrue(compose.onAllNodesWithText(text(R.string.setup_choose_folder)).fetchSemanticsNodes().isEmpty())
    }
}
