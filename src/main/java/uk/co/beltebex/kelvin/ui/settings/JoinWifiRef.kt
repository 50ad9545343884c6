/*
 * Lets joinWifi be passed around as a two-String function, recording arity 2 and the method's JVM
 * signature.
 */
package uk.co.beltebex.kelvin.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsViewModel.joinWifi(String, String).
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class JoinWifiRef(receiver: Any) :
    FunctionReferenceImpl(2, receiver, SettingsViewModel::class.java, "joinWifi", "joinWifi(Ljava/lang/String;Ljava/lang/String;)V", 0), (String, String) -> Unit {
    /**
     * Passes p1 and p2 through in order as joinWifi's first and second arguments.
     */
    override fun invoke(p1: String, p2: String) {
        (receiver as SettingsViewModel).joinWifi(p1, p2)
    }
}
