/*
 * Drives the restaurant home screen: the establishment headline, a horizontal strip of screen
 * tiles with live status, a list of dishes whose sold-out state can be toggled, and one bottom
 * action that installs, adds or publishes. RestaurantScreen builds a RestaurantViewModel from the
 * application container, collects its ui state and calls vm.pollStatus() when the screen enters
 * composition. The tiles, rows and editor sheet keep no state of their own beyond local text
 * drafts. Every change goes back through the view model, and the result returns as a new ui value
 * that recomposes the screen. splitTitle and articleFor shape the French text for the headline and
 * the summary line.
 */
package lu.ixnotra.screenads.ui.restaurant

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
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
import lu.ixnotra.screenads.data.Dish
import lu.ixnotra.screenads.data.Screen
import lu.ixnotra.screenads.domain.Dayparts
import lu.ixnotra.screenads.domain.Prices
import lu.ixnotra.screenads.ui.components.AppIcons
import lu.ixnotra.screenads.ui.components.Brand
import lu.ixnotra.screenads.ui.components.CircleIconButton
import lu.ixnotra.screenads.ui.components.EmptyState
import lu.ixnotra.screenads.ui.components.GhostButton
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.Hairline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PillSwitch
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.PulseDot
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.TextLink
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.components.SavedSlidePreview
import lu.ixnotra.screenads.ui.components.SoldOutStamp
import lu.ixnotra.screenads.ui.components.dashedBorder
import lu.ixnotra.screenads.ui.components.rememberPhoto
import lu.ixnotra.screenads.ui.nav.sharedElement
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.EaseOutSoft

/**
 * Trims, then splits on runs of whitespace. With three or more words, the last two become the bold
 * part and the rest the light part with a trailing space. Two words split one and one. One word,
 * or an empty name (split yields one empty word), returns the untrimmed name with null.
 */
fun splitTitle(name: String): Pair<String, String?> {
    val words = name.trim().split(Regex("\\s+"))
    return when {
        // Example: "Le Petit Café Rouge" gives ("Le Petit ", "Café Rouge"), and "Chez Anna" gives
        // ("Chez ", "Anna").
        words.size >= 3 -> words.dropLast(2).joinToString(" ") + " " to words.takeLast(2).joinToString(" ")
        words.size == 2 -> words[0] + " " to words[1]
        else -> name to null
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RestaurantScreen(
    onOpenScreen: (String) -> Unit,
    onAddScreen: () -> Unit,
    onHours: () -> Unit,
    onAppearance: () -> Unit,
    onSend: (String?) -> Unit,
) {
    // The view model is built from the app container alone. The saved-state handle made below is
    // passed in, and this lambda does not use it.
    val create: (AppContainer, SavedStateHandle) -> RestaurantViewModel = { c, _ -> RestaurantViewModel(c) }
    val vm: RestaurantViewModel = viewModel(
        factory = viewModelFactory {
            initializer<RestaurantViewModel> {
                // Assumes the Application object is a ScreenAdsApp. Any other Application type
                // makes this cast throw a ClassCastException.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
                create(app.container, createSavedStateHandle())
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED, so the screen only reacts to state
    // while it is visible.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val colors = ScreenAds.colors
    // Saveable, so an open establishment sheet stays open after a configuration change.
    var showSheet by rememberSaveable { mutableStateOf(false) }

    // Keyed on Unit, so the call runs once each time the screen enters composition and not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.pollStatus() }
    val data = ui.data
    val (titleLight, titleBold) = splitTitle(data.establishment.name)

    ScreenColumn(topPadding = 16.dp) {
        Row(Modifier.fillMaxWidth().enterUp(), verticalAlignment = Alignment.CenterVertically) {
            Brand()
            Spacer(Modifier.weight(1f))
            Text(
                Dayparts.clockLabel(ui.now),
                color = colors.muted,
                style = ScreenAds.type.mono(11.sp)
            )
            Spacer(Modifier.width(4.dp))
            CircleIconButton(AppIcons.Settings, "Apparence de l'appli", onAppearance, size = 48.dp, background = Color.Transparent)
        }
        // Tapping the headline is the only way into the establishment editor sheet.
        Box(Modifier.padding(top = 8.dp).enterUp(100).clickable(onClickLabel = "Modifier l'établissement", role = Role.Button) { showSheet = true }) {
            Headline(titleLight, titleBold, size = 42.sp)
        }
        val daypart = ui.currentDaypart
        val summary = buildString {
            // Picks the wording by count. 0 gives "Aucun écran", 1 gives "1 écran" and 3 gives "3
            // écrans". The online count is added only when there is at least one screen.
            append(if (data.screens.size > 1) "${data.screens.size} écrans" else if (data.screens.size == 1) "1 écran" else "Aucun écran")
            if (data.screens.isNotEmpty()) append(" · ${ui.onlineCount} en ligne")
            append(" · ")
            // With no current daypart the line reads "hors des plages horaires". Otherwise
            // articleFor supplies the article, so a daypart named "Midi" reads "programme du
            // midi".
            append(daypart?.let { "programme ${articleFor(it.name)}" } ?: "hors des plages horaires")
        }
        Text(summary, color = colors.muted, style = ScreenAds.type.body.copy(fontSize = 14.sp), modifier = Modifier.padding(top = 8.dp).enterUp(100))

        LazyColumn(Modifier.weight(1f).padding(top = 20.dp)) {
            // Screen previews
            if (data.screens.isNotEmpty()) {
                item {
                    // All tiles share one lazy item and scroll sideways inside it. The add tile
                    // always comes after the last screen.
                    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).enterUp(200), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                        data.screens.forEach { screen ->
                            ScreenTile(screen, ui, onClick = { onOpenScreen(screen.id) })
                        }
                        AddTile(onAddScreen)
                    }
                }
                // Only the first screen that is offline and has been seen at least once gets the
                // Wi-Fi restart link. Screens with lastSeenAt 0 never qualify.
                data.screens.firstOrNull { !it.status.online && it.status.lastSeenAt > 0L }?.let { off ->
                    item {
                        TextLink("${off.name} : relancer le Wi-Fi de l'écran →", { vm.restartWifi(off) }, Modifier.padding(top = 6.dp), colors.warning)
                    }
                }
            } else {
                item {
                    EmptyState(
                        "Aucun écran pour l'instant.",
                        "Branchez la télévision, connectez-la au Wi-Fi du restaurant, puis laissez le téléphone la trouver.",
                        actionLabel = "Installer un écran",
                        onAction = onAddScreen,
                    )
                }
            }

            item {
                // Placed as a list item so the message scrolls with the content and does not cover
                // it.
                MessageStrip(ui.message, isError = ui.messageIsError, onDismiss = vm::dismiss)
            }
            item {
                Spacer(Modifier.height(20.dp))
            }

            // This placeholder depends on data.dishes, while the rows below come from
            // ui.dishesForToggle.
            if (data.dishes.isEmpty()) item {
                Text(
                    "Vos plats apparaîtront ici dès que vous en aurez ajouté un à un écran.",
                    color = colors.muted,
                    style = ScreenAds.type.bodySmall,
                    modifier = Modifier.padding(vertical = 14.dp),
                )
            }
            // Rows are keyed by dish id so animateItem can track each row across toggles and
            // reordering. LazyColumn requires these keys to be unique.
            items(ui.dishesForToggle, key = { it.id }) { dish ->
                SoldOutRow(dish, onToggle = { vm.toggleSoldOut(dish) }, Modifier.animateItem())
            }
        }

        /* ---------- Bottom actions ----------- */
        Row(Modifier.fillMaxWidth().padding(top = 12.dp).enterUp(400), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            GhostButton("Horaires", onClick = onHours)
            
            // The button picks one of three states. With no screens it offers the first install.
            // With no pending changes and nothing sending it offers to add a screen. Otherwise it
            // pushes to all screens, and the label switches while any send is running; a tap then
            // opens the running send instead of starting it again.
            val anyDraftOnScreen = data.screens.any { ui.hasPending(it) }
            // Any single running publish job switches the button into its "sending" state.
            val anySending = ui.publish.values.any { it.isRunning }
            // Takes the key of the first running entry in the map's iteration order. It is null
            // when nothing is running.
            val sendingId = ui.publish.entries.firstOrNull { it.value.isRunning }?.key

            if(data.screens.isEmpty()) {
                PrimaryButton("Installer mon premier écran", onAddScreen, Modifier.weight(1f))
            } else if (!anyDraftOnScreen&&!anySending) {
                PrimaryButton("Ajouter un écran", onAddScreen, Modifier.weight(1f))
            } else {
                // While sending, a tap hands the running screen id to onSend and does not call
                // publishAll again.
                PrimaryButton(
                    text = if (anySending) "Envoi en cours…" else "Mettre à jour les écrans",
                    onClick = if (anySending) { { onSend(sendingId) } } else vm::publishAll,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }

    if (showSheet) {
        // skipPartiallyExpanded opens the sheet straight to full height, so the whole editor is
        // visible at once.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = { showSheet = false }, sheetState = sheetState, containerColor = colors.surface, contentColor = colors.text) {
            // The editor leaves composition when the sheet closes, so its drafts reset to the
            // saved values on the next opening.
            EstablishmentEditor(
                data.establishment.name,
                data.establishment.description,
                data.establishment.logoPath,
                onPickLogo = vm::setLogo,
            ) { name, description ->
                vm.saveEstablishment(name, description)
                // Closing the sheet happens right after saveEstablishment is called, without
                // waiting for any result.
                showSheet = false
            }
        }
    }
}

/**
 * Builds the French article for a daypart name from its lowercased form. Known meal names
 * beginning with midi, soir, goûter/gouter, petit or brunch take "du". A first letter among a e i
 * o u y é è h takes "de l'". Anything else is quoted as given.
 */
private fun articleFor(name: String): String {
    val lower = name.lowercase()
    return when {
        lower.startsWith("midi")
            || lower.startsWith("soir")
            || lower.startsWith("goûter")
            || lower.startsWith("gouter")
            || lower.startsWith("petit")
            || lower.startsWith("brunch") -> "du $lower"
        // Examples: "Apéro" gives "de l'apéro". "Carte" falls through to "« Carte »". An empty
        // name has no first letter, so it is quoted too.
        lower.firstOrNull()?.let { it in "aeiouyéèh" } == true -> "de l'$lower"
        else -> "« $name »"
    }
}

/**
 * Resolves which slide to preview in this order: the slide the screen reports as current, if that
 * slide still exists; else the first slide scheduled for the current daypart; else the first slide
 * in any program entry.
 */
@Composable
private fun ScreenTile(screen: Screen, ui: RestaurantUi, onClick: () -> Unit) {
    val colors = ScreenAds.colors
    val data = ui.data
    val daypart = ui.currentDaypart
    // A reported id whose slide has been deleted is dropped here, so the tile falls back to the
    // program and does not show nothing.
    val slideId = screen.status.currentSlideId
        ?.takeIf { id -> data.slides.any { it.id == id } }
        ?: daypart?.let { screen.program[it.id]?.firstOrNull() }
        ?: (screen.program.values.flatten().firstOrNull())
    // Stays null when no program has any slide, which leads to the empty-program note below.
    val slide = data.slides.firstOrNull { it.id == slideId }
    // True only for a publish entry that exists for this screen and is running.
    val pushing = ui.publish[screen.id]?.isRunning == true
    // Whole minutes since the screen was last seen (at least 1), or null if never seen.
    val offlineMinutes = if (screen.status.lastSeenAt > 0L) {
        ((System.currentTimeMillis() - screen.status.lastSeenAt) / 60_000L).coerceAtLeast(1L)
    } else null

    Column(
        Modifier.width(100.dp)
            .clickable(onClickLabel = "Ouvrir ${screen.name}", role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = true) { contentDescription = screen.name + if (screen.status.online) ", en ligne" else ", hors ligne" },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier.sharedElement("tv-${screen.id}")
                .width(100.dp).height(178.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color(0xFF18181A)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters. An unpaired screen (no token) shows the pairing note even if it is
            // offline. The offline note needs lastSeenAt above 0. A preview needs a resolved
            // slide.
            when {
                screen.token == null -> TileNote("À APPAIRER")
                !screen.status.online && screen.status.lastSeenAt > 0L -> OfflineNote(offlineMinutes)
                slide != null -> {
                    // Every dish on the slide exists and is sold out.
                    val allSoldOut = slide.dishIds.isNotEmpty() &&
                        slide.dishIds.all { id -> data.dishes.firstOrNull { it.id == id }?.soldOut == true }
                    SavedSlidePreview(slide, screen, data, Modifier.fillMaxSize(), 240, true)
                    // The stamp is drawn after the preview, so it sits on top. It appears only for
                    // a slide with at least one dish where every dish exists and is sold out.
                    if (allSoldOut) SoldOutStamp()
                }
                else -> TileNote("PROGRAMME\nVIDE")
            }
            // Drawn last in the box, so the dimmed "sending" overlay covers whichever case was
            // shown above.
            if (pushing) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)), contentAlignment = Alignment.Center) {
                Text("ENVOI…", color = Color.White, style = ScreenAds.type.mono(9.sp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            PulseDot(if (screen.status.online) colors.success else colors.warning, size = 6.dp, live = screen.status.online)
            // Drops a leading "Écran " and capitalizes the first letter, so "Écran cuisine" is
            // labelled "Cuisine".
            val base = screen.name.removePrefix("Écran ").replaceFirstChar { it.uppercase() }
            Text(base, color = colors.text, style = ScreenAds.type.bodySmall.copy(fontWeight = FontWeight.SemiBold), maxLines = 1)
        }
    }
}

@Composable
private fun TileNote(text: String) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(
        text,
        color = Color(0xFF9C9A94),
        style = ScreenAds.type.mono(8.sp),
        textAlign = TextAlign.Center,
    )
}

/** Offline marker with a pulsing Wi-Fi icon and how long the screen has been gone. */
@Composable
private fun OfflineNote(minutes: Long?) {
    val pulse = rememberInfiniteTransition(label = "bruit")
    // Swings from 0.5 to 0.25 over 1000 ms and back, forever.
    val opacity by pulse.animateFloat(0.5f, 0.25f, infiniteRepeatable(tween(1000), RepeatMode.Reverse), label = "alpha")
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // Doubling the animated value makes the icon's alpha pulse between 1.0 and 0.5.
        Icon(AppIcons.WifiOff, null, Modifier.size(26.dp).graphicsLayer { alpha = opacity * 2f }, tint = Color(0xFF9C9A94))
        Spacer(Modifier.height(8.dp))
        Text(
            text = when {
                minutes == null -> "HORS LIGNE"
                minutes < 60L -> "HORS LIGNE\n$minutes MIN"
                // Below 60 minutes the label shows minutes, below 2880 (48 hours) whole hours, and
                // above that whole days. Examples: 150 gives "2 H", 2879 gives "47 H", 3000 gives
                // "2 J".
                minutes < 2_880L -> "HORS LIGNE\n${minutes / 60} H"
                else -> "HORS LIGNE\n${minutes / 1_440} J"
            },
            color = Color(0xFF9C9A94),
            style = ScreenAds.type.mono(8.sp),
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun AddTile(onClick: () -> Unit) {
    val colors = ScreenAds.colors
    Column(Modifier.width(100.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Same 100×178 dp box as the screen tiles, so the add tile lines up with them in the row.
        Box(
            Modifier.width(100.dp).height(178.dp)
                .dashedBorder(colors.lineStrong, 3.dp)
                .clip(RoundedCornerShape(3.dp))
                .clickable(onClickLabel = "Ajouter un écran", role = Role.Button, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(AppIcons.Plus, "Ajouter un écran", Modifier.size(22.dp), tint = colors.muted)
        }
        Text("Ajouter", color = colors.muted, style = ScreenAds.type.bodySmall)
    }
}

@Composable
private fun SoldOutRow(dish: Dish, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    val colors = ScreenAds.colors
    // Fades the title between text and muted colours over 300 ms whenever the sold-out flag flips.
    val nameColor by animateColorAsState(if (dish.soldOut) colors.muted else colors.text, tween(300, easing = EaseOutSoft), label = "nom")
    Column(modifier = modifier) {
        Row(
            Modifier.fillMaxWidth()
                .heightIn(min = 52.dp)
                .toggleable(dish.soldOut, role = Role.Switch, onValueChange = { onToggle() })
                .semantics { contentDescription = "${dish.title}, ${if (dish.soldOut) "épuisé" else "disponible"}" }
                .padding(vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                dish.title,
                color = nameColor,
                style = ScreenAds.type.body,
                textDecoration = if (dish.soldOut) TextDecoration.LineThrough else null,
                modifier = Modifier.weight(1f),
                maxLines = 1,
            )
            // The price is shown only when the dish has one.
            dish.priceCents?.let { Text(Prices.formatShort(it), color = colors.muted, style = ScreenAds.type.mono(13.sp)) }
            // Display only. The whole row handles the tap through toggleable.
            PillSwitch(on = dish.soldOut)
        }
        Hairline()
    }
}

/* ----------------------------------------------------------------------------- Establishment editing sheet */

/**
 * Name, description and logo of the establishment.
 */
@Composable
private fun EstablishmentEditor(
    name: String,
    description: String,
    logoPath: String?,
    onPickLogo: (Uri) -> Unit,
    onSave: (name: String, description: String) -> Unit,
) {
    val colors = ScreenAds.colors
    // Drafts start from the saved values.
    var draftName by rememberSaveable { mutableStateOf(name) }
    // The initial values are read only the first time. A later change to the passed name or
    // description does not reset drafts that are already open.
    var draftDescription by rememberSaveable { mutableStateOf(description) }
    // A cancelled pick returns null and changes nothing. A chosen image goes to onPickLogo at
    // once, independent of the Save button.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> if (uri != null) onPickLogo(uri) }
    // The preview is read from the stored logoPath. It shows the new logo only after the view
    // model saves it and the path flows back.
    val preview = rememberPhoto(logoPath, maxSide = 256)

    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Headline("Mon ", "établissement", size = 34.sp)

        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(64.dp).clip(CircleShape).background(colors.bg)
                    .clickable(onClickLabel = "Choisir le logo", role = Role.Button) {
                        // ImageOnly limits the system picker to images.
                        pickLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                contentAlignment = Alignment.Center,
            ) {
                if (preview != null) Image(preview.asImageBitmap(), "Logo", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Icon(AppIcons.Image, "Choisir le logo", Modifier.size(22.dp), tint = colors.muted)
            }
            Text(
                "Le logo apparaît sur les diapos et sert à tirer les couleurs d'un thème sur mesure.",
                color = colors.muted, style = ScreenAds.type.bodySmall,
                modifier = Modifier.weight(1f),
            )
        }

        MonoLabel("NOM", Modifier.padding(top = 10.dp))
        BasicTextField(
            value = draftName,
            onValueChange = { draftName = it.take(60) },
            textStyle = ScreenAds.type.display(30.sp).copy(color = colors.text),
            singleLine = true,
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "Nom de l'établissement" },
        )
        Hairline(color = colors.lineStrong)

        MonoLabel("EN QUELQUES MOTS", Modifier.padding(top = 10.dp))
        // The decoration draws the placeholder under the inner field only while the description
        // draft is empty.
        BasicTextField(
            value = draftDescription,
            onValueChange = { draftDescription = it.take(240) },
            textStyle = ScreenAds.type.body.copy(color = colors.text),
            cursorBrush = SolidColor(colors.accent),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).semantics { contentDescription = "Description de l'établissement" },
            decorationBox = { inner ->
                if (draftDescription.isEmpty()) Text(
                    "Salon de thé chaleureux, pâtisseries maison…",
                    color = colors.muted,
                    style = ScreenAds.type.body,
                )
                inner()
            },
        )
        Hairline(color = colors.lineStrong)

        Spacer(Modifier.height(12.dp))
        // Passes both drafts as typed, without trimming. The logo has already been handled
        // separately.
        PrimaryButton("Enregistrer", { onSave(draftName, draftDescription) }, Modifier.fillMaxWidth())
    }
}
