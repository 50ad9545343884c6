/*
 * Lets reboot on a given receiver be passed around as a no-argument function value.
 */
package uk.co.beltebex.kelvin.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsViewModel.reboot().
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RebootRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "reboot", "reboot()V", 0), () -> Unit {
    /**
     * A receiver that is not a SettingsViewModel throws ClassCastException at this cast.
     */
    override fun invoke() {
        (receiver as SettingsViewModel).reboot()
    }
}
