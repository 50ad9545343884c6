/*
 * Hosts the Compose UI: the activity opts into edge-to-edge drawing, then sets KelvinApp wrapped
 * in KelvinTheme as its content, with injection enabled through Hilt's generated base class.
 */
package uk.co.beltebex.kelvin

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import dagger.hilt.android.AndroidEntryPoint
import uk.co.beltebex.kelvin.ui.KelvinApp
import uk.co.beltebex.kelvin.ui.theme.KelvinTheme

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            KelvinTheme { KelvinApp() }
        }
    }
}
