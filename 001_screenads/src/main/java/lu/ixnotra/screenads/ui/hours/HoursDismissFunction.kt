package lu.ixnotra.screenads.ui.hours

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HoursDismissFunction(receiver: Any?) : FunctionReferenceImpl(0, receiver, HoursViewModel::class.java, "dismiss", "dismiss()V", 0), Function0<Unit> {
    /**
     * Throws ClassCastException unless the bound receiver is a HoursViewModel.
     */
    override fun invoke() {
        (this.receiver as HoursViewModel).dismiss()
    }
}
