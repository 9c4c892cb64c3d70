package lu.ixnotra.screenads.ui.dish

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** Reference vers DishViewModel.onBadge. */
internal class DishBadgeReference(owner: Any?) : FunctionReferenceImpl(1, owner, DishViewModel::class.java, "onBadge", "onBadge(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * Throws ClassCastException unless the owner given at construction is a DishViewModel.
     */
    override fun invoke(badge: String) {
        (receiver as DishViewModel).onBadge(badge)
    }
}
