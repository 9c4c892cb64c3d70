/*
 * Renders the editor for one dish slide and sends its edits to a `DishViewModel` that belongs to
 * the route's screen and slide. The screen reads the model's UI state and shows a photo header,
 * the title, description and price fields, a category picker, layout options and a bottom bar for
 * preview and save. Each control calls a matching model handler. Three local saveable flags drive
 * a photo-capture sheet, the full-screen draft preview and the pending camera URI. Gallery and
 * camera results both end in `model.onPhoto`; the sheet also offers background removal. `save` reports a screen id and a slide id, which decide whether
 * `onSent` or `onClose` ends the flow.
 */
package lu.ixnotra.screenads.ui.dish

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import lu.ixnotra.screenads.AppContainer
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.data.SlideLayout
import lu.ixnotra.screenads.domain.label
import lu.ixnotra.screenads.ui.components.AppIcons
import lu.ixnotra.screenads.ui.components.ChoiceChip
import lu.ixnotra.screenads.ui.components.CircleIconButton
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PillSwitch
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.SlidePreview
import lu.ixnotra.screenads.ui.components.TextLink
import lu.ixnotra.screenads.ui.components.TvFrame
import lu.ixnotra.screenads.ui.components.UnderlineTabs
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.components.lookOf
import lu.ixnotra.screenads.ui.components.rememberPhoto
import lu.ixnotra.screenads.ui.nav.DishRoute
import lu.ixnotra.screenads.ui.splash.Plate
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.theme.ScreenAds

/**
 * Builds the whole screen from `route`. `onSent` gets the screen id and slide id after a save that
 * targets a screen. `onClose` runs on the close button and after a save with no screen.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun DishScreen(route: DishRoute, onClose: () -> Unit, onSent: (String, String) -> Unit) {
    // The factory lambda is remembered per route, so a new route gets a lambda that captures its
    // own ids. The `SavedStateHandle` argument is ignored, and the model gets only the container
    // and the three route ids.
    val create: (AppContainer, SavedStateHandle) -> DishViewModel = remember(route) { { appContainer, _ -> DishViewModel(appContainer, route.screenId, route.daypartId, route.slideId) } }
    // The key is built from `screenId` and `slideId` only, so two routes that differ only in
    // `daypartId` share one model. A null id is interpolated as the text "null", so a route with
    // no screen and no slide gets the key "plat-null-null".
    val model: DishViewModel = viewModel(key = "plat-${route.screenId}-${route.slideId}", factory = viewModelFactory {
        // Reads the `Application` from the creation extras and casts it to `ScreenAdsApp` to reach
        // its container. `createSavedStateHandle` needs the extras supplied by a saved-state owner
        // such as a navigation entry.
        initializer { create((this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp).container, createSavedStateHandle()) }
    })
    // `collectAsStateWithLifecycle` stops collecting the model's flow while the lifecycle is below
    // STARTED, and resumes with the latest value.
    val uiState = model.ui.collectAsStateWithLifecycle(); val state by uiState; val c = ScreenAds.colors; val container = LocalContainer.current
    val draft = state.draft
    // All three values go through `rememberSaveable`, so the sheet, the dialog and the pending
    // camera URI survive recreation. The URI matters most because the camera app can push this
    // activity into the background.
    var showCapture by rememberSaveable { mutableStateOf(false) }; val preview = rememberSaveable { mutableStateOf(false) }; var camera by rememberSaveable { mutableStateOf<Uri?>(null) }
    // `PickVisualMedia` yields null when the user cancels, so only a real pick reaches the model.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { if (it != null) model.onPhoto(it) }
    // `TakePicture` reports only a success flag, so the target URI is read back from the `camera`
    // state set before launch.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok -> val uri = camera; if (ok && uri != null) model.onPhoto(uri) }

    // `imePadding` lifts the content above the keyboard. The scrolling column below takes all
    // remaining height through `weight(1f)`, which keeps the action row pinned at the bottom.
    // The draft preview is drawn over the whole editor, so the editor sits in a Box with it.
    Box(modifier = Modifier.fillMaxSize()) {
    Column(modifier = Modifier.fillMaxSize().background(c.bg).imePadding()) {
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Children are drawn in order: photo, then the fade, then the top buttons, then the
            // caption. Later layers sit on top.
            Box(modifier = Modifier.fillMaxWidth().height(330.dp)) {
                PhotoHero(draft.photoPath, state.photoBusy)
                // Fades the lower 120dp of the photo into the page background so the mono caption
                // stays readable.
                Box(modifier = Modifier.fillMaxWidth().height(120.dp).align(Alignment.BottomCenter).background(Brush.verticalGradient(listOf(Color.Transparent, c.bg))))
                Row(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircleIconButton(icon = AppIcons.Close, contentDescription = "Fermer", onClick = onClose, size = 44.dp, background = Color(0x8C0C0C0D))
                    Spacer(Modifier.weight(1f))
                    // The translucent pill only opens the capture sheet. Its label changes once a
                    // photo path exists.
                    Box(modifier = Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(22.dp)).background(Color(0x8C0C0C0D)).clickable(role = Role.Button) { showCapture = true }.padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                        Text(if (draft.photoPath == null) "Ajouter une photo" else "Changer la photo", color = Color(0xFFF5F3EE), style = ScreenAds.type.bodySmall.copy(fontWeight = FontWeight.SemiBold))
                    }
                }
                // The first matching case wins. For example, while a retouch is running the
                // caption reads "RETOUCHE EN COURS…" even if the previous photo was enhanced.
                Text(text = when {
                    state.photoBusy -> "RETOUCHE EN COURS…"
                    draft.photoPath == null -> "SANS PHOTO · ASSIETTE STYLISÉE"
                    draft.photoEnhanced -> "RECADRÉ 9:16 · LUMIÈRE AJUSTÉE"
                    else -> "PHOTO D'ORIGINE"
                }, color = Color(0xFFC9C7C1), style = ScreenAds.type.mono(11.sp), modifier = Modifier.align(Alignment.BottomStart).padding(start = 24.dp, bottom = 14.dp))
            }
            Column(modifier = Modifier.padding(horizontal = 24.dp).padding(top = 14.dp)) {
                MonoLabel("TITRE", Modifier.enterUp(150))
                // The decoration box draws the placeholder only while the title is empty, then
                // calls `inner()`. Without that call the field itself would not be drawn. The IME
                // action is Next, and the field is single-line.
                BasicTextField(value = draft.title, onValueChange = model::onTitle, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(top = 4.dp).enterUp(150).semantics { contentDescription = "Titre du plat" }, textStyle = ScreenAds.type.display(38.sp).copy(color = c.text), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Next), singleLine = true, cursorBrush = SolidColor(c.accent), decorationBox = { inner -> if (draft.title.isEmpty()) Text("Bouchée à la reine", color = c.muted.copy(alpha = 0.5f), style = ScreenAds.type.display(38.sp)); inner() })
                // Unlike the title, this field is not single-line, so the description can wrap and
                // grow past 32dp.
                BasicTextField(value = draft.description, onValueChange = model::onDescription, modifier = Modifier.fillMaxWidth().heightIn(min = 32.dp).padding(top = 4.dp).enterUp(250).semantics { contentDescription = "Description" }, textStyle = ScreenAds.type.body.copy(color = c.soft), keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences), cursorBrush = SolidColor(c.accent), decorationBox = { inner -> if (draft.description.isEmpty()) Text("Ris de veau, champignons, riz pilaf", color = c.muted.copy(alpha = 0.6f), style = ScreenAds.type.body); inner() })
                Row(modifier = Modifier.enterUp(250), verticalAlignment = Alignment.CenterVertically) {
                    // While the AI request runs, the spark icon becomes a spinner and the link is
                    // disabled, so `writeWithAi` cannot be started twice.
                    if (state.aiBusy) CircularProgressIndicator(modifier = Modifier.size(14.dp), color = c.accent, strokeWidth = 2.dp) else Icon(AppIcons.Spark, null, modifier = Modifier.size(14.dp), tint = c.accent)
                    Spacer(Modifier.width(6.dp))
                    TextLink(if (state.aiBusy) "Rédaction…" else "Rédiger avec l'IA", model::writeWithAi, enabled = !state.aiBusy)
                }
                Column(modifier = Modifier.padding(top = 12.dp).enterUp(350)) {
                    Hairline()
                    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        MonoLabel("PRIX", Modifier.width(64.dp))
                        // The raw text goes to `onPrice` on every keystroke. `onPriceDone` runs
                        // both on the IME Done action and whenever the field loses focus, so
                        // pressing Done and then leaving the field can call it twice. When
                        // `priceError` is set, the text is drawn in the warning colour.
                        BasicTextField(value = draft.priceText, onValueChange = model::onPrice, modifier = Modifier.weight(1f).heightIn(min = 48.dp).padding(vertical = 10.dp).onFocusChanged { if (!it.isFocused) model.onPriceDone() }.semantics { contentDescription = "Prix en euros" }, textStyle = ScreenAds.type.mono(20.sp).copy(color = if (state.priceError) c.warning else c.text), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done), keyboardActions = KeyboardActions(onDone = { model.onPriceDone() }), singleLine = true, cursorBrush = SolidColor(c.accent), decorationBox = { inner -> if (draft.priceText.isEmpty()) Text("18,50 €", color = c.muted.copy(alpha = 0.5f), style = ScreenAds.type.mono(20.sp)); inner() })
                        // The whole row carries the switch semantics and touch target.
                        // `PillSwitch` only displays `showPrice`.
                        Row(modifier = Modifier.heightIn(min = 48.dp).toggleable(value = draft.showPrice, role = Role.Switch, onValueChange = model::onShowPrice), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Afficher", color = c.soft, style = ScreenAds.type.bodySmall); PillSwitch(draft.showPrice)
                        }
                    }
                    Hairline()
                    // Each tap asks the model for the next category. A null category is shown as
                    // "Aucune" in the muted colour.
                    Row(modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(onClickLabel = "Changer de catégorie", role = Role.Button, onClick = model::cycleCategory), verticalAlignment = Alignment.CenterVertically) {
                        MonoLabel("CATÉGORIE", Modifier.width(96.dp))
                        Text(draft.category ?: "Aucune", modifier = Modifier.weight(1f), color = if (draft.category == null) c.muted else c.text, style = ScreenAds.type.body)
                        Text("changer", color = c.muted, style = ScreenAds.type.bodySmall)
                    }
                    Hairline()
                }
                Column(modifier = Modifier.padding(top = 18.dp).enterUp(450), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    MonoLabel("MISE EN PAGE")
                    // Offers every `SlideLayout` entry as a tab, labelled through the `label`
                    // extension, and sends the picked one to `onLayout`.
                    UnderlineTabs(SlideLayout.entries, draft.layout, { it.label }, model::onLayout, spacing = 20.dp)
                    // The heading field and the other dishes are shown only for LIST and GRID layouts.
                    // Hiding them only animates them away, so `heading` stays in the draft.
                    AnimatedVisibility(visible = draft.layout == SlideLayout.LIST || draft.layout == SlideLayout.GRID) {
                        MultiOptions(model, draft.otherDishIds, draft.dishId, draft.heading)
                    }
                    // The badge and band fields are shown only for PROMO. As above, their values
                    // remain in the draft while hidden.
                    AnimatedVisibility(visible = draft.layout == SlideLayout.PROMO) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            InlineField("PASTILLE", draft.promoBadge, model::onBadge, "−20 %")
                            InlineField("BANDEAU", draft.bandText, model::onBand, "Jusqu'à 14h")
                        }
                    }
                }
                // The message strip shows `state.message` and clears it through `dismiss`.
                MessageStrip(state.message, Modifier.padding(top = 8.dp), onDismiss = model::dismiss); Spacer(Modifier.height(24.dp))
            }
        }
        // This row sits outside the scrolling column, so preview and save stay visible at any
        // scroll position.
        Row(modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 16.dp).enterUp(550), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            CircleIconButton(icon = AppIcons.Eye, contentDescription = "Aperçu", onClick = { preview.value = true })
            // The button label depends only on whether the route names a screen. The save callback
            // routes by the `screenId` it receives from `save`, which is checked separately from
            // the route's.
            PrimaryButton(if (route.screenId != null) "Envoyer sur l'écran" else "Enregistrer", { model.save { screenId, slideId -> if (screenId != null) onSent(screenId, slideId) else onClose() } }, modifier = Modifier.weight(1f), loading = state.saving)
        }
    }
    // The full-screen draft preview closes itself through `preview`.
    if (preview.value) DraftPreview(preview, uiState, model, route, container)
    }

    // The sheet state exists only while the sheet is shown. `skipPartiallyExpanded` makes it open
    // straight to full height.
    if (showCapture) { val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { showCapture = false }, sheetState = sheet, containerColor = c.surface, contentColor = c.text) {
            Column(modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Photo du plat", style = ScreenAds.type.body, color = c.text)
                Text("Sans photo, la vignette utilise l'illustration d'assiette incluse.", style = ScreenAds.type.bodySmall, color = c.muted)
                // Launches the image-only picker and closes the sheet. The result arrives later
                // through the `gallery` callback.
                SheetAction(AppIcons.Image, "Photo de la galerie") { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)); showCapture = false }
                // A fresh URI comes from the photo store and is stored in `camera` before launch,
                // because the launcher's callback has no other way to learn which file was
                // written.
                SheetAction(AppIcons.Camera, "Prendre une photo") { val uri = container.photos.newCaptureUri(); camera = uri; showCapture = false; takePicture.launch(uri) }
                // "Détourer l'assiette" and "Retirer la photo" are offered only when a photo path
                // exists. Each closes the sheet after its model call.
                if (draft.photoPath != null) {
                    SheetAction(AppIcons.Spark, "Détourer l'assiette") { model.removeBackground(); showCapture = false }
                    SheetAction(AppIcons.Trash, "Retirer la photo") { model.removePhoto(); showCapture = false }
                }
            }
        }
    }
}

/**
 * L'aperçu plein écran du brouillon : la diapo dans un cadre de téléviseur,
 * sur une ombre qui ferme l'aperçu au toucher.
 */
@Composable
private fun DraftPreview(
    previewOpen: MutableState<Boolean>,
    uiState: State<DishUi>,
    model: DishViewModel,
    route: DishRoute,
    container: AppContainer,
) {
    // Aperçu de la diapo à l'échelle d'un téléviseur, identifié par
    // l'empreinte du spec.
    val draft = uiState.value.draft
    // Keyed on draft, so preview data and slide are recomputed only when the draft changes, not on
    // every recomposition.
    val (previewData, previewSlide) = remember(draft) { model.previewData() }
    // Matched against the route's screenId; if no screen matches, previewScreen is null and only
    // the slide's own themeId reaches resolve.
    val previewScreen = previewData.screens.firstOrNull { it.id == route.screenId }
    // Le thème de la diapo, à défaut celui de l'écran.
    val previewTheme = remember(previewSlide, previewScreen) {
        // The draft's custom themes are passed along with the chosen id; this is re-run only when
        // the slide or the matched screen changes.
        container.catalog.resolve(
            previewSlide.themeId ?: previewScreen?.themeId,
            previewData.customThemes,
        )
    }
    // The click handler is on the whole Column, and its label and Role.Button expose it to
    // accessibility services as a close action.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE60C0C0D))
            // Toucher l'ombre ferme l'aperçu.
            .clickable(
                onClickLabel = "Fermer l'aperçu",
                role = Role.Button,
            ) { previewOpen.value = false },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The frame sets the on-screen width at 260 dp, while SlidePreview receives 540 as its own
        // width argument.
        TvFrame(modifier = Modifier.width(260.dp)) {
            // Fingerprint, look and build all take the same slide, theme and data, so the
            // "brouillon-" key and the lazily built spec come from identical inputs.
            SlidePreview(
                key = "brouillon-" +
                    container.specs.fingerprint(
                        previewSlide, previewTheme, previewData,
                    ),
                look = lookOf(
                    previewSlide, previewTheme, previewData,
                ),
                contentDescription = "Aperçu de la diapo",
                widthPx = 540,
            ) { container.specs.build(previewSlide, previewTheme, previewData) }
        }
        // Hint sits 18 dp below the frame, inside the same clickable Column.
        Text(
            "Touchez pour fermer",
            color = Color(0xFF9C9A94),
            style = ScreenAds.type.mono(11.sp),
            modifier = Modifier.padding(top = 18.dp),
        )
    }
}

/**
 * Une entrée de panneau : l'icône, le texte, et le rail fin sous elle.
 */
@Composable
private fun SheetAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    val colors = ScreenAds.colors
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The whole row is the touch target, at least 56 dp tall.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(role = Role.Button, onClick = onClick),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No content description, since the label beside it already names the action.
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = colors.text)
            Text(label, color = colors.text, style = ScreenAds.type.body.copy(fontWeight = FontWeight.Medium))
        }
        // The hairline sits outside the clickable row, so it is not part of the touch target.
        Hairline()
    }
}

// A labelled single-line text input laid out in a column, with a hairline divider beneath it.
@Composable
private fun InlineField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    placeholder: String
) {
    val colors = ScreenAds.colors
    Column {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The fixed 96dp label width makes fields in stacked rows start at the same horizontal
            // position.
            MonoLabel(label, modifier = Modifier.width(96.dp))
            // The weight gives the field all remaining row width, and the semantics expose the
            // lowercased label so accessibility services can name the field.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = ScreenAds.type.body.copy(color = colors.text),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .padding(vertical = 14.dp)
                    .semantics { contentDescription = label.lowercase() },
                decorationBox = { inner: @Composable () -> Unit ->
                    if (value.isEmpty()) {
                        // The placeholder appears only while value is empty and is drawn before
                        // inner, so the cursor layer sits above it.
                        Text(
                            placeholder,
                            style = ScreenAds.type.body,
                            color = colors.muted.copy(alpha = 0.6f)
                        )
                    }
                    inner()
                }
            )
        }
        // The divider sits inside the Column, below the whole row rather than just the field.
        Hairline()
    }
}

// Lets the user pick other dishes to show alongside the current one, shown as chips.
@Composable
private fun MultiOptions(model: DishViewModel, selected: List<String>, currentId: String, heading: String) {
    val c = ScreenAds.colors
    // Dropping the current dish by id keeps it from being offered as its own companion; with
    // dishes a, b, c and currentId b, only a and c get chips.
    val others = model.data.dishes.filterNot { it.id == currentId }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        InlineField("TITRE", heading, model::onHeading, "Formule midi")
        if (others.isEmpty()) {
            Text("Ajoutez d'autres plats pour composer une liste ou une grille.",
                color = c.muted, style = ScreenAds.type.bodySmall)
        } else {
            MonoLabel("AUSSI SUR CETTE DIAPO", modifier = Modifier.padding(top = 6.dp))
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (dish in others) {
                    // Checked state comes from the passed list, so a tap shows only after the
                    // caller recomposes with the updated selection.
                    ChoiceChip(dish.title, selected.contains(dish.id), onClick = {
                        model.toggleOther(dish.id)
                    })
                }
            }
        }
    }
}

/**
 * Shows the dish photo with a slow zoom, or a drawn plate fading in while there is no
 * photo, with a loading indicator on top while busy.
 */
@Composable
private fun PhotoHero(path: String?, busy: Boolean) {
    // A null result selects the drawn-plate branch below; once it turns non-null, the Crossfade
    // swaps to the photo over 500 ms.
    val photo = rememberPhoto(path, 1200)

    val infinite = rememberInfiniteTransition(label = "kb")
    // The value runs from 0 to 1 over 12 s and then reverses, so one full zoom cycle takes 24 s,
    // eased at both ends.
    val kbScale = infinite.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(12000, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "kb"
    )

    val fade = remember { Animatable(0f) }
    // Keyed on Unit, this runs once when the composable enters composition, so later changes to
    // busy or the photo do not replay the entrance.
    LaunchedEffect(Unit) { fade.animateTo(1f, tween(1000, easing = EaseOutSoft)) }

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(
                        Color(0xFF5A3A26),
                        Color(0xFF1E130C)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Crossfade entre la photo et l'assiette dessinée (pas d'écran noir)
        Crossfade(
            targetState = photo,
            animationSpec = tween(500),
            label = "photo"
        ) { bmp ->
            if (bmp != null) {
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = "Photo du plat",
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // At the peak kbScale of 1 the photo is drawn at 1.08 times its size;
                            // with Crop, the zoom only pushes edges further off-screen. Reading
                            // the value inside graphicsLayer updates the layer each frame without
                            // recomposing.
                            val s = 1f + kbScale.value * 0.08f
                            scaleX = s; scaleY = s
                        },
                    contentScale = ContentScale.Crop
                )
            } else {
                // Pas de photo : assiette dessinée animée en attendant
                Box(Modifier.fillMaxSize(), Alignment.Center) {
                    Box(
                        Modifier.graphicsLayer {
                            // Scale is the zoom factor (up to 1.12) times the entrance factor (0.9
                            // rising to 1.0). For example, with fade at 0.5 and kbScale at 1, the
                            // result is 1.12 × 0.95 = 1.064.
                            scaleX = (1f + kbScale.value * 0.12f) * (0.9f + fade.value * 0.1f)
                            scaleY = (0.9f + fade.value * 0.1f) * (1f + kbScale.value * 0.12f)
                            alpha = fade.value
                            // The plate sways up to 6 degrees in step with the zoom.
                            rotationZ = kbScale.value * 6f
                        },
                        contentAlignment = Alignment.TopStart
                    ) {
                        Plate(
                            230,
                            Color(0xFFF4F1EA),
                            Color(0xFFF0C27A),
                            Color(0xFFC98A3E),
                            0f
                        )
                    }
                }
            }
        }

        // Indicateur de chargement discret par-dessus
        if (busy) {
            // This is declared after the Crossfade, so it draws on top and dims either the photo
            // or the plate.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color(0x660C0C0D)),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = Color(0xFFF5F3EE),
                    strokeWidth = 2.dp
                )
            }
        }
    }
}
