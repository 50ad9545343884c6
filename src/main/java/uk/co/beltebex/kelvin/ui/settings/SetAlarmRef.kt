/*
 * Lets setAlarm be passed around as an (AlarmConfig) -> Unit value, recording arity 1 and the
 * method's JVM signature.
 */
package uk.co.beltebex.kelvin.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl
import uk.co.beltebex.kelvin.data.model.AlarmConfig

// Bound function reference to SettingsViewModel.setAlarm(AlarmConfig).
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SetAlarmRef(receiver: Any) :
    FunctionReferenceImpl(1, receiver, SettingsViewModel::class.java, "setAlarm", "setAlarm(Luk/co/beltebex/kelvin/data/model/AlarmConfig;)V", 0), (AlarmConfig) -> Unit {
    /**
     * Forwards the AlarmConfig argument unchanged to setAlarm on the cast receiver.
     */
    override fun invoke(p1: AlarmConfig) {
        (receiver as SettingsViewModel).setAlarm(p1)
    }
}
