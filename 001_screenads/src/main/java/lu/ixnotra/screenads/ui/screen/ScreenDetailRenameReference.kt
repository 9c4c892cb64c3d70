package lu.ixnotra.screenads.ui.screen

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the signature string must match rename(String), which returns nothing.
 */
private class ScreenDetailRenameReference(
    receiver: ScreenDetailViewModel
) : FunctionReferenceImpl(1, receiver, ScreenDetailViewModel::class.java, "rename", "rename(Ljava/lang/String;)V", 0), (String) -> Unit {
    override fun invoke(name: String) {
        (this.receiver as ScreenDetailViewModel).rename(name)
    }
}
