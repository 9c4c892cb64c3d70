package lu.ixnotra.screenads.ui.hours

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and signature "save()V" must match the no-argument method.
 */
internal class HoursSaveFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, HoursViewModel::class.java, "save", "save()V", 0), Function0<Unit> {
    override fun invoke() {
        (this.receiver as HoursViewModel).save()
    }
}
