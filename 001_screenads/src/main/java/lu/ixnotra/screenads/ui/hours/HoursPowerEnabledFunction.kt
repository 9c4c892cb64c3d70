package lu.ixnotra.screenads.ui.hours

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and signature "setPowerEnabled(Z)V" must match the method's single Boolean parameter.
 */
internal class HoursPowerEnabledFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, HoursViewModel::class.java, "setPowerEnabled", "setPowerEnabled(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        (this.receiver as HoursViewModel).setPowerEnabled(value)
    }
}
