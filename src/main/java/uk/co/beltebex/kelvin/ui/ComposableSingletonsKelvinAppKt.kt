/*
 * Holds two composable lambdas that each draw one screen and ignore the animation scope and back
 * stack entry they receive.
 */
package uk.co.beltebex.kelvin.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import uk.co.beltebex.kelvin.ui.live.LiveScreen
import uk.co.beltebex.kelvin.ui.settings.SettingsScreen

object ComposableSingletonsKelvinAppKt {
    // Shared content lambdas for the navigation destinations of KelvinApp.
    internal val liveDestination: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { LiveScreen() }
    /**
     * Reads nothing from the entry, so the settings screen gets no route arguments.
     */
    internal val settingsDestination: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { SettingsScreen() }
}
