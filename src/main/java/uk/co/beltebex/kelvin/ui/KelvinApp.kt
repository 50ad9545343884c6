package uk.co.beltebex.kelvin.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import uk.co.beltebex.kelvin.ui.log.SessionDetailScreen
import uk.co.beltebex.kelvin.ui.log.SessionsScreen

/** The three destinations of the bottom bar, in order. */
private val TABS = listOf("live" to "Live", "sessions" to "Sessions", "settings" to "Settings")

/**
 * The app's frame: a bottom bar over Live, Sessions and Settings, and a session's detail opened
 * from Sessions under the route argument `id`.
 */
@Composable
fun KelvinApp() {
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEach { (route, label) ->
                    NavigationBarItem(
                        selected = entry?.destination?.route == route,
                        onClick = {
                            nav.navigate(route) {
                                popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Text(label.take(1)) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = "live", modifier = Modifier.padding(padding)) {
            composable("live", content = ComposableSingletonsKelvinAppKt.liveDestination)
            composable("sessions") { SessionsScreen(onOpen = { id -> nav.navigate("session/$id") }) }
            composable("session/{id}") { backStack ->
                SessionDetailScreen(
                    sessionId = backStack.arguments?.getString("id")?.toLongOrNull() ?: 0L,
                    onBack = { nav.popBackStack() },
                )
            }
            composable("settings", content = ComposableSingletonsKelvinAppKt.settingsDestination)
        }
    }
}
