/*
 * Lets forgetWifi on a given receiver be passed around as a () -> Unit value, with arity 0.
 */
package uk.co.beltebex.kelvin.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsViewModel.forgetWifi().
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ForgetWifiRef(receiver: Any) :
    FunctionReferenceImpl(0, receiver, SettingsViewModel::class.java, "forgetWifi", "forgetWifi()V", 0), () -> Unit {
    /**
     * The cast runs on every call, so a receiver of another type fails only when invoked.
     */
    override fun invoke() {
        (receiver as SettingsViewModel).forgetWifi()
    }
}
