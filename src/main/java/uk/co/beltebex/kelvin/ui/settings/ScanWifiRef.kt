/*
 * Lets scanWifi on a given receiver be passed around as a () -> Unit value.
 */
package uk.co.beltebex.kelvin.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsViewModel.scanWifi().
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ScanWifiRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "scanWifi", "scanWifi()V", 0), () -> Unit {
    /**
     * The cast runs on every call, so a wrongly typed receiver fails only when invoked.
     */
    override fun invoke() {
        (receiver as SettingsViewModel).scanWifi()
    }
}
