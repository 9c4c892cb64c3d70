/*
 * Renders the form for creating or editing a dish: a photo area, a dish picker, a
 * background-removal step, a price field and a save button, all backed by a DishViewModel built
 * for the given dish id. The screen reads photoState, draft, price, working, promptShown,
 * saveError and canSave from the model and sends photo results, dish choice, price edits,
 * extraction and save back to it. Photos come in through a bottom sheet that starts either the
 * camera, writing to a URI from container.photos, or the system photo picker; both paths end in
 * model.onPhoto. Local flags control the sheet, the full-screen preview and each dropdown's menu.
 */
package lu.ixnotra.screenads.ui.dish

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ui.components.AppIcons

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DishScreen(
    container: AppContainer,
    dishId: String?,
    onBack: () -> Unit,
    onSaved: (dishId: String, slideId: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory runs only when no DishViewModel exists yet for the current owner, so a later
    // dishId with the same owner reuses the model built for the first one.
    val model: DishViewModel = viewModel(factory = viewModelFactory {
        initializer { DishViewModel(container, dishId) }
    })
    // Both reads go through Compose state, so any change to the photo state or the draft
    // recomposes this screen.
    val photoState by model.photoState
    val draft = model.draft.value

    // TakePicture reports only a Boolean, so the target URI has to be kept here between launching
    // the camera and getting its result.
    var photoUri by remember { mutableStateOf<Uri?>(null) }
    var sheetOpen by remember { mutableStateOf(false) }
    var previewOpen by remember { mutableStateOf(false) }

    // A false result means the capture was cancelled or failed, and the stored URI is not passed
    // on.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) {
            photoUri?.let(model::onPhoto)
        }
    }
    // The picker returns null when the user backs out without choosing, and nothing is sent to the
    // model then.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            model.onPhoto(uri)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .nuxaPageInset(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // model.discard() runs before onBack, so the model is told about the exit before
        // navigation leaves the screen.
        TopBar(
            title = if (dishId == null) "Nouveau plat" else "Modifier le plat",
            onBack = { model.discard(); onBack() },
        )

        // Every photo state except Ready shows the same tile, which reopens the source sheet when
        // tapped; Ready shows the image at 3:2 instead, and tapping it opens the full-screen
        // preview.
        when (val state = photoState) {
            PhotoState.Idle -> AddPhotoTile(
                label = "Photographier le plat",
                detail = "Prenez une photo ou choisissez-la dans la galerie.",
                onTap = { sheetOpen = true },
            )
            is PhotoState.Ready -> Photo(
                file = state.file,
                contentDescription = "Photo du plat",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f / 2f)
                    .clickable { previewOpen = true },
                cornerRadius = 20.dp,
            )
            is PhotoState.AwaitingExtraction -> {
                // working is read only inside this branch, and the tile is disabled while it is
                // true, so a new photo cannot be picked in the middle of an extraction.
                val working by model.working
                AddPhotoTile(
                    label = if (working) "Détourage de l'assiette…" else "Photo prête pour le détourage",
                    detail = if (working) {
                        "L'application prépare le détail."
                    } else {
                        "La page restera pendue pendant le détourage automatique."
                    },
                    onTap = { sheetOpen = true },
                    enabled = !working,
                )
            }
            is PhotoState.Failure -> AddPhotoTile(
                label = "Photo indisponible",
                detail = state.message,
                onTap = { sheetOpen = true },
            )
        }

        // The field shows the photo file's name without its extension, so a file named risotto.png
        // displays as risotto; every other state shows an empty value. For a Plated option
        // labelled Tarte that already has an overlay, the label reads "Plat · Tarte  · image
        // présente"; drinks never get that suffix.
        Dropdown(
            label = "Plat",
            value = photoState.let { state ->
                when (state) {
                    is PhotoState.Ready -> state.file.nameWithoutExtension
                    is PhotoState.AwaitingExtraction -> state.file.nameWithoutExtension
                    else -> ""
                }
            },
            options = model.dishOptions(),
            optionLabel = {
                if (it.hasExistingOverlay && it.kind != DishContentKind.Drink) {
                    "${kindPrefix(it.kind)} · ${it.label}  · image présente"
                } else {
                    "${kindPrefix(it.kind)} · ${it.label}"
                }
            },
            onSelected = model::selectDish,
        )

        // The extra-options block animates in only while the draft lists other dish ids.
        AnimatedVisibility(visible = draft.otherDishIds.isNotEmpty()) {
            MultiOptions(model, draft.otherDishIds, draft.dishId, draft.heading)
        }

        // The extraction button appears while the photo awaits extraction, or when it is Ready and
        // the model has not yet set promptShown; in every other case the check row is shown
        // instead.
        val showIngredient = photoState is PhotoState.AwaitingExtraction ||
            (photoState is PhotoState.Ready && !model.promptShown.value)
        if (showIngredient) {
            NuxaButton("Détourer l'assiette", onClick = model::removeBackground, kind = NuxaButtonKind.Action)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                NuxaIcon(AppIcons.check, modifier = Modifier.size(16.dp))
                Text("Le mannequin est prêt.", style = MaterialTheme.typography.bodyMedium)
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Prix de vente", style = MaterialTheme.typography.titleSmall)
            // Each keystroke goes to model.onPrice as raw text, and the field then shows
            // model.price, so the model decides what the field displays.
            NuxaTextField(
                value = model.price.value,
                onValueChange = model::onPrice,
                placeholder = "25,00",
                suffix = "$",
            )
            Text("Le symbole de devise vient de vos préférences.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        // An error line appears only while saveError holds a message.
        model.saveError.value?.let { err ->
            Text(err, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }

        // The button follows canSave, and the save result comes back through the callback rather
        // than as a return value.
        NuxaButton(
            "Enregistrer",
            onClick = {
                // A missing saved dish id means nothing was stored; leave the screen instead.
                model.save { savedDishId, slideId ->
                    if (savedDishId != null) {
                        onSaved(savedDishId, slideId)
                    } else {
                        onBack()
                    }
                }
            },
            enabled = model.canSave.value,
            kind = NuxaButtonKind.Primary,
        )
    }

    // Each action closes the sheet before it does its work, so the sheet is already gone when the
    // camera, the picker or extraction takes over.
    if (sheetOpen) {
        ModalBottomSheet(onDismissRequest = { sheetOpen = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SheetAction(icon = AppIcons.camera, label = "Prendre une photo") {
                    sheetOpen = false
                    // If newCaptureUri throws, nothing happens. If it succeeds, the URI is stored
                    // before the launch, so the camera callback can find it, and an exception from
                    // launch is ignored.
                    runCatching { container.photos.newCaptureUri() }.onSuccess { uri ->
                        photoUri = uri
                        runCatching { cameraLauncher.launch(uri) }
                    }
                }
                SheetAction(icon = AppIcons.image, label = "Choisir dans la galerie") {
                    sheetOpen = false
                    // ImageOnly limits the picker to still images, so the model only receives
                    // image URIs from this path.
                    galleryLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }
                // The extraction action depends only on the draft having a photo path, not on the
                // current photoState.
                if (draft.photoPath != null) {
                    SheetAction(
                        icon = AppIcons.spark,
                        label = "Détourer l'assiette",
                    ) {
                        sheetOpen = false
                        model.removeBackground()
                    }
                }
            }
        }
    }

    // The preview only draws content when the photo is Ready; in any other state the sheet opens
    // empty.
    if (previewOpen) {
        FullScreenSheet(onDismiss = { previewOpen = false }) {
            (photoState as? PhotoState.Ready)?.let { ready ->
                Photo(file = ready.file, contentDescription = "Aperçu du plat", modifier = Modifier.fillMaxSize(), cornerRadius = 0.dp)
            }
        }
    }
}

/**
 * The when expression must cover every DishContentKind, so adding a kind fails compilation until a
 * prefix is given here.
 */
private fun kindPrefix(kind: DishContentKind): String = when (kind) {
    DishContentKind.Plated -> "Plat"
    DishContentKind.Drink -> "Boisson"
    DishContentKind.Plain -> "Texte"
}

/**
 * Shared by all non-Ready photo states. It always shows the camera icon, and enabled is handed to
 * nuxaTappable, so a disabled tile ignores taps.
 */
@Composable
private fun AddPhotoTile(label: String, detail: String, onTap: () -> Unit, enabled: Boolean = true) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(22.dp))
            .nuxaTappable(onClick = onTap, enabled = enabled)
            .padding(horizontal = 24.dp, vertical = 34.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        NuxaIcon(AppIcons.camera, tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(38.dp))
        Spacer(Modifier.height(10.dp))
        Text(
            label,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            detail,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * A full-width row inside the bottom sheet. Unlike AddPhotoTile it uses plain clickable and has no
 * enabled flag, so it always responds to taps.
 */
@Composable
private fun SheetAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(22.dp))
            .clickable(onClick = onClick)
            .nuxaPageInset(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NuxaIcon(icon, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(12.dp))
        Text(label, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * A generic picker built from a read-only text field. It ignores typed input, so the only way to
 * change a value is onSelected.
 */
@Composable
private fun <T> Dropdown(
    label: String,
    value: String,
    options: List<T>,
    optionLabel: (T) -> String,
    onSelected: (T) -> Unit,
) {
    // Each Dropdown keeps its own expanded flag, so only its own field opens its menu.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.titleSmall)
        Box {
            NuxaTextField(
                value = value,
                onValueChange = {},
                placeholder = "Choisir",
                readOnly = true,
                trailing = {
                    Icon(
                        imageVector = AppIcons.arrowRight,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                modifier = Modifier.clickable { expanded = true },
            )
            // Tapping outside the menu closes it without calling onSelected.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Choosing an item calls onSelected first and then closes the menu; with an empty
                // list the menu opens with no items.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(optionLabel(option), style = MaterialTheme.typography.bodyMedium) },
                        onClick = {
                            onSelected(option)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}
