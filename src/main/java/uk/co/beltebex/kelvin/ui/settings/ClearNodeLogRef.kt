/*
 * Lets clearNodeLog on a given receiver be passed around as a no-argument function value.
 */
package uk.co.beltebex.kelvin.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsViewModel.clearNodeLog().
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ClearNodeLogRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "clearNodeLog", "clearNodeLog()V", 0), () -> Unit {
    /**
     * The receiver is typed Any, so a receiver that is not a SettingsViewModel throws
     * ClassCastException here.
     */
    override fun invoke() {
        (receiver as SettingsViewModel).clearNodeLog()
    }
}
