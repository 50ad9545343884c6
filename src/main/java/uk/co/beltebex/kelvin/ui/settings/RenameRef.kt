/*
 * Lets rename be passed around as a one-String function, with arity 1 and its JVM signature
 * recorded.
 */
package uk.co.beltebex.kelvin.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsViewModel.rename(String).
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RenameRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "rename", "rename(Ljava/lang/String;)V", 0), (String) -> Unit {
    /**
     * Forwards p1 unchanged as the argument to rename on the cast receiver.
     */
    override fun invoke(p1: String) {
        (receiver as SettingsViewModel).rename(p1)
    }
}
