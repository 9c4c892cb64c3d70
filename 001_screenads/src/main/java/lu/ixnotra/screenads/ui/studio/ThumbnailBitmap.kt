package lu.ixnotra.screenads.ui.studio

import android.graphics.Bitmap

import lu.ixnotra.screenads.ai.BackgroundIdea

/** Bitmap de la vignette d'une idée de fond. */
fun thumbnailBitmap(vm: StudioViewModel, idea: BackgroundIdea): Bitmap = vm.thumbnail(idea.background)
