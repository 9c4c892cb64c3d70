package lu.ixnotra.screenads.ui.dish

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/** Reference vers DishViewModel.onBand. */
internal class DishBandReference(owner: Any?) : FunctionReferenceImpl(1, owner, DishViewModel::class.java, "onBand", "onBand(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    /**
     * Passes the band text unchanged; a non-DishViewModel owner makes this cast throw.
     */
    override fun invoke(band: String) {
        (receiver as DishViewModel).onBand(band)
    }
}
