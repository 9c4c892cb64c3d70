package lu.ixnotra.screenads.ui.hours

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Name and JVM signature must match select, because reference equality compares them.
 */
internal class HoursSelectFunction(receiver: Any?) : FunctionReferenceImpl(1, receiver, HoursViewModel::class.java, "select", "select(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(value: String) {
        (this.receiver as HoursViewModel).select(value)
    }
}
