/*
 * Shows the menu-scan flow for one screen and daypart, driven entirely by the `ui` state collected
 * from `ScanViewModel`. The phase (CAPTURE, READING, RESULTS) picks both the headline and the
 * body. A photo from the gallery picker or the camera goes to `vm.onPhoto`. The state that comes
 * back supplies the bitmap, the `OcrLine` boxes drawn over it and the editable items. Tapping a
 * row opens a bottom sheet whose save and delete call `vm.update` and `vm.remove`, and the create
 * button hands `onCreated` to `vm.create`.
 */
package lu.ixnotra.screenads.ui.scan

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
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
import lu.ixnotra.screenads.ai.OcrLine
import lu.ixnotra.screenads.domain.Prices
import lu.ixnotra.screenads.ui.components.AppIcons
import lu.ixnotra.screenads.ui.components.BackLink
import lu.ixnotra.screenads.ui.components.ChoiceChip
import lu.ixnotra.screenads.ui.components.CircleIconButton
import lu.ixnotra.screenads.ui.components.GhostButton
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.TextLink
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.dish.CATEGORIES
import lu.ixnotra.screenads.ui.nav.ScanRoute
import lu.ixnotra.screenads.ui.theme.Fonts
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

/**
 * Scan d'une carte de menu : photo (galerie ou appareil photo), lecture des
 * plats sur le téléphone, correction, puis création des diapos.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(
    route: ScanRoute,
    onCancel: () -> Unit,
    onCreated: () -> Unit,
) {
    // The `SavedStateHandle` argument is ignored; only the container and the route's `screenId`
    // and `daypartId` reach the constructor.
    val create = { c: AppContainer, _: SavedStateHandle -> ScanViewModel(c, route.screenId, route.daypartId) }
    // The key contains only `screenId`, so the view model store keeps one instance per screen id,
    // and `daypartId` is read only when that instance is first built.
    val vm: ScanViewModel = viewModel(
        key = "scan-${route.screenId}",
        factory = viewModelFactory {
            initializer {
                // The cast assumes the application class is `ScreenAdsApp`; any other application
                // type makes this throw a `ClassCastException` when the view model is first
                // created.
                val container = (get(ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY) as ScreenAdsApp).container
                create(container, createSavedStateHandle())
            }
        },
    )
    // Collection runs only while the lifecycle is at least STARTED, so state emitted in the
    // background is picked up on return.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val tokens = ScreenAds.colors
    // This container is used only to build camera capture URIs; the view model receives its own
    // container through the factory above.
    val container = LocalContainer.current

    // URI de la prise de vue, sauvegardée pour retrouver la photo au retour de l'appareil photo.
    val photoUri = rememberSaveable { mutableStateOf<Uri?>(null) }
    // Plain `remember`, not saveable, so an open editor sheet closes after recreation. It holds
    // the item as it was when tapped, not a live reference into `ui.items`.
    var editing by remember { mutableStateOf<ScanItem?>(null) }

    // The picker returns null when the user backs out; only a real URI reaches `vm.onPhoto`.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? -> uri?.let(vm::onPhoto) }

    // `TakePicture` writes into the URI given at launch and only reports success, so the photo is
    // found again through `photoUri`. That is why the URI is saveable: the activity can be
    // recreated while the camera app is in front.
    val takePhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved -> if (saved) photoUri.value?.let(vm::onPhoto) }

    // A failure to create the URI or to launch the camera leaves the screen in capture, with a
    // message.
    val openCamera: () -> Unit = {
        runCatching { container.photos.newCaptureUri() }
            .onSuccess { uri ->
                photoUri.value = uri
                // `photoUri` is set before launching so the result callback can find it. A launch
                // that throws, for example when no camera app handles the intent, lands in
                // `onCameraUnavailable` just like a URI failure.
                runCatching { takePhoto.launch(uri) }.onFailure { vm.onCameraUnavailable() }
            }
            .onFailure { vm.onCameraUnavailable() }
    }

    ScreenColumn(spacing = 12.dp) {
        // Barre du haut : retour + badge « hors ligne ».
        Row(
            modifier = Modifier.fillMaxWidth().enterUp(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackLink("Annuler", onCancel)
            // The weighted spacer pushes the offline badge to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "● HORS LIGNE · SUR LE TÉLÉPHONE",
                style = ScreenAds.type.mono(11.sp),
                color = tokens.success,
            )
        }

        // This `when` is exhaustive over `ScanPhase`, like the body switch below, so a new phase
        // needs a branch in both places.
        val (t1, t2) = when (ui.phase) {
            ScanPhase.CAPTURE -> "Scannez votre " to "menu."
            ScanPhase.READING -> "Lecture du " to "menu…"
            ScanPhase.RESULTS -> "Votre carte, " to "lue."
        }
        Headline(t1, t2, modifier = Modifier.padding(top = 10.dp).enterUp())

        when (ui.phase) {
            /* --- Capture --- */
            ScanPhase.CAPTURE -> {
                Text(
                    "Photographiez la carte bien à plat, sous une bonne lumière. " +
                        "La lecture se fait sur le téléphone : rien ne part sur Internet.",
                    style = ScreenAds.type.body,
                    color = tokens.soft,
                    modifier = Modifier.padding(top = 16.dp).enterUp(delayMs = 100),
                )

                PaperMock(
                    modifier = Modifier.padding(top = 22.dp).enterUp(delayMs = 200),
                )

                // The weighted spacer takes the free height, pinning the message strip and buttons
                // to the bottom of the column.
                Spacer(Modifier.weight(1f))

                MessageStrip(ui.message, onDismiss = vm::dismiss)

                Row(
                    Modifier.fillMaxWidth().enterUp(delayMs = 300),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // `ImageOnly` limits the system picker to images, so `onPhoto` never receives
                    // a video.
                    GhostButton("Galerie", onClick = {
                        pickPhoto.launch(
                            PickVisualMediaRequest(
                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                            ),
                        )
                    })
                    PrimaryButton(
                        "Prendre la photo",
                        onClick = openCamera,
                        modifier = Modifier.weight(1f),
                    )
                }
                // Manual entry uses the same `vm.addEmpty` action as the "+ Ajouter un plat" link
                // in the results list.
                TextLink(
                    "Saisir les plats à la main →",
                    onClick = vm::addEmpty,
                    color = tokens.muted,
                )
            }

            /* --- Lecture puis résultats sur le même écran. --- */
            ScanPhase.READING, ScanPhase.RESULTS -> {
                // When `ui.photo` is null the preview is skipped and only the list shows, in both
                // READING and RESULTS.
                ui.photo?.let { bmp ->
                    ScannedPhoto(
                        bitmap = bmp,
                        lines = ui.lines,
                        reviewFlags = ui.items.map { it.needsReview },
                        scanning = ui.phase == ScanPhase.READING,
                    )
                }

                MessageStrip(ui.message, onDismiss = vm::dismiss)

                // The weight lets the list take the remaining height, so the summary line and
                // buttons stay visible below it however many items there are.
                val listModifier = Modifier.weight(1f).padding(top = 14.dp)
                LazyColumn(modifier = listModifier) {
                    // Keys come from `item.id`; they must be unique or `LazyColumn` throws. Stable
                    // keys keep each row's remembered entry animation attached to its item when
                    // rows are added or removed.
                    itemsIndexed(ui.items, key = { _, it -> it.id }) { index, item ->
                        ItemRow(item, index, onClick = { editing = item })
                    }
                    // The add link exists only in RESULTS, so items cannot be added while reading
                    // is still in progress.
                    if (ui.phase == ScanPhase.RESULTS) {
                        item {
                            TextLink("+ Ajouter un plat", onClick = vm::addEmpty, color = tokens.muted)
                        }
                    }
                }

                if (ui.phase == ScanPhase.RESULTS) {
                    // Only items with a non-blank title are counted as read, although untitled
                    // items still appear in the list as "(sans nom)".
                    val readable = ui.items.count { it.title.isNotBlank() }
                    // Une diapo par tranche de 8 plats, dans chaque catégorie.
                    val slideCount = ui.groups.values.sumOf { (it.size + 7) / 8 }
                    // The plural "s" is added only when `readable > 1`, so both 0 and 1 use the
                    // singular form. The orange-review suffix appears only when `reviewCount` is
                    // positive.
                    Text(
                        "${readable} plat${if (readable > 1) "s" else ""} lu${if (readable > 1) "s" else ""}" +
                            if (ui.reviewCount > 0) " · ${ui.reviewCount} prix à vérifier en orange" else "",
                        style = ScreenAds.type.bodySmall,
                        color = tokens.muted,
                        modifier = Modifier.padding(vertical = 10.dp),
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Restarting is offered only in RESULTS, next to the create button.
                        CircleIconButton(AppIcons.Refresh, "Recommencer", onClick = vm::restart)
                        PrimaryButton(
                            text = when {
                                // Branch order matters. Zero is checked first so the button reads
                                // "Rien à créer" and is disabled. Several categories are checked
                                // before the single-slide case, so two groups of up to 8 dishes
                                // read "Créer 2 diapos, une par catégorie".
                                slideCount == 0 -> "Rien à créer"
                                ui.groups.size > 1 -> "Créer $slideCount diapos, une par catégorie"
                                slideCount == 1 -> "Créer la diapo"
                                else -> "Créer $slideCount diapos"
                            },
                            onClick = { vm.create(onCreated) },
                            enabled = slideCount > 0,
                            loading = ui.creating,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }

    // The sheet is shown while `editing` is non-null. Swiping it away only clears `editing`, and
    // any unsaved edits are lost.
    editing?.let { current ->
        ModalBottomSheet(
            onDismissRequest = { editing = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = tokens.surface,
            contentColor = tokens.text,
        ) {
            // Both actions clear `editing` after calling the view model, closing the sheet. Delete
            // uses the id of the item as it was when tapped.
            ItemEditor(
                item = current,
                onSave = { vm.update(it); editing = null },
                onDelete = { vm.remove(current.id); editing = null },
            )
        }
    }
}

/** Une ligne de résultat ; les prix douteux sont marqués en orange. */
@Composable
private fun ItemRow(item: ScanItem, index: Int, onClick: () -> Unit) {
    // Entry animation and price checking are both computed per row from the item alone, not from
    // list state.
    val tokens = ScreenAds.colors

    // Apparition décalée selon la position dans la liste.
    val appear = remember { Animatable(0f) }
    // Runs once each time the row enters composition, so rows scrolled out of the lazy list and
    // back replay the animation. The delay is 300 + (index × 400) mod 2400 ms: index 0 waits 300,
    // index 5 waits 2300, and index 6 starts over at 300.
    LaunchedEffect(Unit) {
        appear.animateTo(1f, tween(700, delayMillis = 300 + (index * 400) % 2400, easing = EaseOutSoft))
    }
    // A null result from `Prices.parse` is treated as an unreadable price.
    val price = Prices.parse(item.priceText)
    // A row is suspect when the view model flagged it, or when there is a non-blank price text
    // that `Prices.parse` cannot read. An empty price alone is not suspect.
    val suspect = item.needsReview || (item.priceText.isNotBlank() && price == null)
    Column(
        modifier = Modifier.graphicsLayer {
            alpha = appear.value
            translationY = (1f - appear.value) * 14.dp.toPx()   // monte de 14dp en s'affichant
        },
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clickable(role = Role.Button, onClickLabel = "Corriger", onClick = onClick)
                .padding(vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = shortCategory(item.category),
                style = ScreenAds.type.mono(10.sp),
                color = tokens.muted,
                modifier = Modifier.width(54.dp),
            )
            Text(
                text = item.title.ifBlank { "(sans nom)" },
                style = ScreenAds.type.body,
                color = if (item.title.isBlank()) tokens.muted else tokens.text,
                modifier = Modifier.weight(1f),
            )
            // Shows the short formatted price when it parses, otherwise the raw text, or a dash
            // when blank. Suspect rows get a " ?" suffix and the warning colour.
            Text(
                text = (price?.let { Prices.formatShort(it) } ?: item.priceText.ifBlank { "—" }) +
                    if (suspect) " ?" else "",
                style = ScreenAds.type.mono(14.sp),
                color = if (suspect) tokens.warning else tokens.text,
            )
        }
        Hairline()
    }
}

/** Correction d'un plat : nom, prix, catégorie. */
@Composable
private fun ItemEditor(item: ScanItem, onSave: (ScanItem) -> Unit, onDelete: () -> Unit) {
    val tokens = ScreenAds.colors
    // The three fields are local copies seeded from the item. Nothing reaches the view model until
    // "Valider" builds a copied item from them.
    var title by remember { mutableStateOf(item.title) }
    var price by remember { mutableStateOf(item.priceText) }
    var category by remember { mutableStateOf(item.category) }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MonoLabel("PLAT")
        BasicTextField(
            value = title,
            onValueChange = { title = it.take(60) },
            textStyle = ScreenAds.type.display(30.sp).copy(color = tokens.text),
            singleLine = true,
            cursorBrush = SolidColor(tokens.accent),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "Nom du plat" },
        )
        Hairline(color = tokens.lineStrong)
        MonoLabel("PRIX", modifier = Modifier.padding(top = 8.dp))
        BasicTextField(
            value = price,
            onValueChange = { price = it.take(12) },
            textStyle = ScreenAds.type.mono(20.sp).copy(color = tokens.text),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            cursorBrush = SolidColor(tokens.accent),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(vertical = 10.dp)
                .semantics { contentDescription = "Prix" },
        )
        Hairline(color = tokens.lineStrong)

        MonoLabel("CATÉGORIE", modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One chip per entry of `CATEGORIES`. The label is `shortCategory` lowercased with its
            // first letter capitalised, and selection compares against the full category value.
            for (cat in CATEGORIES) {
                ChoiceChip(
                    label = shortCategory(cat).lowercase()
                        .replaceFirstChar { it.uppercase() },
                    selected = category == cat,
                    onClick = { category = cat },
                )
            }
        }

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GhostButton("Supprimer", onClick = onDelete)
            // A price that `Prices.parse` reads is rewritten with `Prices.format`. Unreadable text
            // is saved as typed, so `ItemRow` then shows it with " ?" in the warning colour.
            PrimaryButton(
                "Valider",
                onClick = {
                    // Une saisie lisible est remise au format des prix.
                    val normalized = Prices.parse(price)?.let { Prices.format(it) } ?: price
                    onSave(item.copy(title = title, priceText = normalized, category = category))
                },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * La photo de la carte, avec des cases de reconnaissance qui apparaissent une
 * à une sur les lignes de texte lues.
 */
@Composable
private fun ScannedPhoto(
    bitmap: Bitmap,
    lines: List<OcrLine>,
    reviewFlags: List<Boolean>,
    /** Tant que c'est vrai, la ligne de lecture balaie la feuille en boucle. */
    scanning: Boolean,
) {
    // The beam colour comes from the theme, while box colours are fixed values chosen by line
    // confidence.
    val tokens = ScreenAds.colors

    // Ligne de lecture qui descend la feuille, en boucle pendant l'analyse.
    val scanTransition = rememberInfiniteTransition(label = "scan")
    // The fraction runs from −0.10 to 1.05 of the height. On the 220dp sheet that is about −22dp
    // to 231dp, so the beam enters above the top and leaves below the bottom before the loop
    // restarts.
    val scanLine by scanTransition.animateFloat(
        initialValue = -0.10f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                2600, easing = CubicBezierEasing(0.5f, 0f, 0.5f, 1f),
            ),
        ),
        label = "ligne",
    )

    // Les cases « reconnues » apparaissent une à une. Chaque case s'élargit
    // pour se poser sur le texte. On anime un compteur, puis Canvas ne dessine
    // que les cases déjà atteintes.
    val built = remember(lines) { Animatable(0f) }
    // Keyed on `lines` together with the `remember` above, so a new list resets the counter to 0
    // and replays. The duration is min(size, 12) × 400 ms: 5 lines take 2 s, and 30 lines take 4.8
    // s, so long lists reveal each box faster. An empty list leaves the counter at 0.
    LaunchedEffect(lines) {
        if (lines.isNotEmpty()) {
            built.animateTo(
                lines.size.toFloat(),
                tween(
                    durationMillis = (lines.size.coerceAtMost(12)) * 400,
                ),
            )
        }
    }

    // Feuille légèrement penchée, aux coins arrondis.
    BoxWithConstraints(
        modifier = Modifier
            .padding(top = 18.dp)
            .fillMaxWidth()
            .height(220.dp)
            .graphicsLayer { rotationZ = -1.2f }
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFEFE7D6))
            .semantics {
                // The spoken description follows the `scanning` flag, since the photo itself has
                // no description.
                contentDescription = if (scanning) "Lecture du menu en cours" else "Menu photographié"
            },
    ) {
        // La photo elle-même.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Box coordinates are used as bitmap pixel positions, so they are mapped with the same
        // scale and centring as `ContentScale.Crop`.
        Canvas(Modifier.fillMaxSize()) {
            // Même cadrage « crop » que la photo, pour que les cases tombent sur les mots.
            val scale = maxOf(size.width / bitmap.width, size.height / bitmap.height)
            val dx = (size.width - bitmap.width * scale) / 2f
            val dy = (size.height - bitmap.height * scale) / 2f

            // At most 40 boxes are drawn, even though the counter can run up to the full line
            // count.
            lines.take(40).forEachIndexed { i, line ->
                // Progression de cette case, de 0 à 1.
                val p = (built.value - i).coerceIn(0f, 1f)
                if (p <= 0f) return@forEachIndexed

                val left = dx + line.left * scale
                val top = dy + line.top * scale
                // The width grows from 60% of the line's width at p = 0 to 100% at p = 1, while
                // the height stays fixed.
                val w = (line.right - line.left) * scale * (0.4f * p + 0.6f)   // s'étire en s'affichant
                val h = (line.bottom - line.top) * scale
                // Lines with confidence below 0.6 are outlined in amber, all others in green. The
                // alpha also follows the box's progress.
                val color = if (line.confidence < 0.6f) Color(0xFFFFB020) else Color(0xFF3DDC84)
                drawRoundRect(
                    color = color.copy(alpha = p),
                    topLeft = Offset(left, top),
                    size = Size(w, h),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                    style = Stroke(width = 1.5.dp.toPx()),
                )
            }

            // The beam is drawn only while `scanning`, i.e. in READING, although the infinite
            // transition is composed either way.
            if (scanning) {
                // A 46dp gradient above the line fades from transparent to 35% accent, ending at a
                // 2dp solid line at the same y.
                val y = size.height * scanLine
                // Traînée fine + trait vif, comme un faisceau qui balaie la feuille.
                drawRect(
                    brush = Brush.verticalGradient(
                        listOf(tokens.accent.copy(alpha = 0f), tokens.accent.copy(alpha = 0.35f)),
                        startY = y - 46.dp.toPx(),
                        endY = y,
                    ),
                    topLeft = Offset(0f, y - 46.dp.toPx()),
                    size = Size(size.width, 46.dp.toPx()),
                )
                drawLine(
                    color = tokens.accent,
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = 2.dp.toPx(),
                )
            }
        }
    }
}

/**
 * Fausse carte de menu sur papier, affichée avant la photo pour montrer ce
 * qu'il faut photographier.
 */
@Composable
private fun PaperMock(modifier: Modifier = Modifier) {
    // A static sample with no state. It uses the same paper colour, tilt and corner radius as
    // `ScannedPhoto`, so the real photo takes the same place and look once captured.
    val ink = Color(0xFF3B2F22)
    Column(
        modifier
            .fillMaxWidth()
            .height(200.dp)
            .graphicsLayer { rotationZ = -1.2f }
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0xFFEFE7D6))
            .padding(horizontal = 26.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            "Menu du midi",
            color = ink,
            fontFamily = Fonts.InstrumentSerif,
            fontSize = 22.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        listOf(
            "Velouté de potiron ...... 8,50",
            "Salade chèvre chaud .... 12,00",
            "Bouchée à la reine ...... 18,50",
            "Tarte aux pommes ...... 6,50",
        ).forEach { line ->
            Text(line, color = ink, fontFamily = Fonts.InstrumentSerif, fontSize = 15.sp)
        }
    }
}
