/*
 * Builds the AI studio screen, where the user describes a mood, gets background ideas shown in a
 * phone preview with thumbnails, and can apply one of them or a custom theme. StudioScreen reads
 * every value from StudioViewModel's ui state and sends user actions back to it through callbacks:
 * onDescription, generate, more, select, dismiss, applyIdea and applyCustom. The preview and the
 * thumbnails both render from the same selected idea through vm.themeOf and vm.thumbnail. Shimmer
 * fills the preview while ideas load, DescriptionField captures the text that drives generation,
 * and IdeaThumb lays out one selectable idea. Applying passes onApplied to the ViewModel, which
 * decides when to call it.
 */
package lu.ixnotra.screenads.ui.studio

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import lu.ixnotra.screenads.ScreenAdsApp
import lu.ixnotra.screenads.ai.BackgroundIdea
import lu.ixnotra.screenads.ui.components.BackLink
import lu.ixnotra.screenads.ui.components.GhostButton
import lu.ixnotra.screenads.ui.components.Headline
import lu.ixnotra.screenads.ui.components.MessageStrip
import lu.ixnotra.screenads.ui.components.MonoLabel
import lu.ixnotra.screenads.ui.components.PrimaryButton
import lu.ixnotra.screenads.ui.components.ScreenColumn
import lu.ixnotra.screenads.ui.components.SlidePreview
import lu.ixnotra.screenads.ui.components.TextLink
import lu.ixnotra.screenads.ui.components.TvFrame
import lu.ixnotra.screenads.ui.components.enterUp
import lu.ixnotra.screenads.ui.components.isItalic
import lu.ixnotra.screenads.ui.components.LocalContainer
import lu.ixnotra.screenads.ui.components.lookOf
import lu.ixnotra.screenads.ui.components.toFamily
import lu.ixnotra.screenads.ui.theme.ScreenAds
import lu.ixnotra.screenads.ui.theme.EaseOutSoft
import lu.ixnotra.screenads.ui.themes.sampleSlide

/**
 * Studio IA : description de l'ambiance, idées de fonds proposées avec leur aperçu,
 * et thème sur mesure tiré du logo.
 */
@Composable
fun StudioScreen(
    screenId: String,
    onBack: () -> Unit,
    onApplied: () -> Unit,
) {
    // The key "studio-$screenId" gives each screen id its own StudioViewModel within the owner, so
    // switching screens does not reuse another screen's ideas or description.
    val vm: StudioViewModel = viewModel(
        key = "studio-$screenId",
        factory = viewModelFactory {
            initializer {
                // The application object is cast to ScreenAdsApp to reach its container; if the
                // application were another class, this cast would throw ClassCastException.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as ScreenAdsApp
                createSavedStateHandle()
                StudioViewModel(app.container, screenId)
            }
        },
    )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates are not processed while the screen is in the background.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val c = ScreenAds.colors

    // Diapo factice pour l'aperçu des fonds.
    val container = LocalContainer.current
    // remember has no keys, so the sample slide and its data are built once and kept across
    // recompositions; the pair is split into data and sample, which every preview render below
    // reuses.
    val (data, sample) = remember { sampleSlide(container.repository.current, screenId) }
    // getOrNull returns null when the list is empty or the index is out of range, instead of
    // throwing. That null switches the texts to their placeholders and disables "Utiliser ce
    // fond".
    val selectedIdea = ui.ideas.getOrNull(ui.selected)

    // Only the middle Column scrolls; the header row above it and the button row below it stay
    // fixed.
    ScreenColumn(spacing = 12.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().enterUp(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackLink("Retour", onBack)
            Spacer(Modifier.weight(1f))
            Text(
                "● IA SUR LE TÉLÉPHONE",
                color = c.success, style = ScreenAds.type.mono(11.sp),
            )
        }

        // weight(1f) makes the scrolling area take all the height between the header and the
        // buttons, which keeps the buttons pinned to the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Headline("Le ", "studio.", modifier = Modifier.padding(top = 6.dp).enterUp(delayMs = 100))
            DescriptionField(
                value = ui.description,
                onChange = vm::onDescription,
                onGo = { vm.generate() },
            )

            // ── Aperçu de l’idée active + panneau d’options ──
            val onPhone = @Composable {
                // The phone frame is a fixed 150dp wide, and its inner box is 267dp tall, which is
                // the same height as the options column so the two sit level.
                TvFrame(Modifier.width(150.dp), 4.dp, 3.dp) {
                    Box(Modifier.fillMaxWidth().height(267.dp)) {
                        // Transition dédiée entre deux idées (fondu enchaîné + léger zoom
                        // d’entrée). On fusionne l’attente des propositions et l’idée
                        // active en un SEUL AnimatedContent : l’attente et le 1er rendu
                        // deviennent un enchaîné, sans bord net ni palier.
                        val idea = if (ui.loading) null else selectedIdea
                        // Loading and the active idea share one target: null shows the shimmer,
                        // and an idea shows its preview. Entering content fades in and scales from
                        // 1.08 down to 1 over 1000 ms, while the old content fades out in 200 ms,
                        // so the new content crossfades in over the old.
                        AnimatedContent(
                            targetState = idea,
                            transitionSpec = {
                                (fadeIn(
                                    tween(1000, easing = EaseOutSoft),
                                ) + scaleIn(
                                    tween(1000, easing = EaseOutSoft),
                                    initialScale = 1.08f,
                                )) togetherWith
                                    fadeOut(
                                        tween(200),
                                    )
                            },
                            label = "idee",
                        ) { target ->
                            if (target == null) {
                                // The shimmer sweeps continuously until ui.loading becomes false
                                // or an idea is selected.
                                Shimmer(Modifier.fillMaxSize()) // attente ⇒ reflet
                            } else {
                                // Clé d'aperçu : idée + empreinte du rendu.
                                val theme = vm.themeOf(target)
                                // The render fingerprint is added to the preview key, so the key
                                // changes whenever the sample, theme or data would change the
                                // output. With the same idea id and fingerprint, SlidePreview gets
                                // the same key, e.g. "studio-<id>-<fp>".
                                val fp = container.specs.fingerprint(sample, theme, data)
                                SlidePreview(
                                    key = "studio-${target.id}-$fp",
                                    look = lookOf(sample, theme, data),
                                    contentDescription = "Aperçu du fond " + target.name,
                                    modifier = Modifier.fillMaxSize(),
                                    widthPx = 320,
                                    buildSpec = { container.specs.build(sample, theme, data) },
                                )
                            }
                        }
                    }
                }
            }

            // The options panel takes a Modifier so the Row can give it weight(1f); it then fills
            // the width left beside the fixed 150dp phone.
            val options = @Composable { modifier: Modifier ->
                Column(
                    modifier = modifier.height(267.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The number counts across pages of three ideas: page 1 with selected 2 gives
                    // 1 * 3 + 2 + 1, so the label reads "IDÉE 6". With nothing selected, the label
                    // falls back to "IDÉES".
                    MonoLabel(
                        if (selectedIdea != null) "IDÉE ${ui.page * 3 + ui.selected + 1}" else "IDÉES",
                        fontSize = 10.sp,
                    )
                    // The selected idea's name comes first. Without one, the text reads "Je
                    // réfléchis…" while loading and "Vos fonds" otherwise.
                    Text(
                        selectedIdea?.name ?: if (ui.loading) "Je réfléchis…" else "Vos fonds",
                        color = c.text, style = ScreenAds.type.display(26.sp),
                    )
                    Text(
                        selectedIdea?.why
                            ?: "Décrivez l'ambiance, je propose trois fonds avec leurs raisons.",
                        color = c.soft, style = ScreenAds.type.bodySmall,
                    )
                    // The weighted spacer pushes the resolution label to the bottom of the 267dp
                    // column, whatever the length of the text above it.
                    Spacer(Modifier.weight(1f))
                    MonoLabel("1080 × 1920 · NET", fontSize = 10.sp)
                }
            }

            // ── Téléphone à GAUCHE, panneau à DROITE. ──
            Row(
                modifier = Modifier.padding(top = 16.dp).fillMaxWidth().enterUp(delayMs = 200),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) { onPhone(); options(Modifier.weight(1f)) }

            // ── Trois vignettes ──
            Row(
                modifier = Modifier.padding(top = 18.dp).fillMaxWidth().enterUp(delayMs = 300),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each thumbnail compares its own index with ui.selected for its border, and
                // tapping it selects that index in the ViewModel.
                ui.ideas.forEachIndexed { i, idea ->
                    IdeaThumb(
                        idea = idea, selected = i == ui.selected, vm = vm,
                        modifier = Modifier.weight(1f), onClick = { vm.select(i) },
                    )
                }
            }
            // Messages : au-dessus des « Autres idées ».
            MessageStrip(
                message = ui.message,
                modifier = Modifier.padding(top = 6.dp),
                onDismiss = vm::dismiss,
            )

            // ── Thème sur mesure : couleurs extraites du logo + police suggérée,
            // proposés d'un clic. ──
            Column(
                modifier = Modifier.padding(top = 18.dp).enterUp(delayMs = 400),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                MonoLabel("THÈME SUR MESURE · COULEURS TIRÉES DE VOTRE LOGO", fontSize = 10.sp)
                val custom = ui.custom
                // The order of the branches matters: customLoading is checked first, so an
                // existing custom theme is hidden while a new analysis runs, and the hint appears
                // only when nothing is loading and there is no result.
                when {
                    ui.customLoading -> Text(
                        "Analyse en cours…",
                        color = c.muted, style = ScreenAds.type.bodySmall,
                    )
                    custom == null -> Text(
                        "Ajoutez un logo dans « Mon établissement » et une description pour obtenir un thème sur mesure.",
                        color = c.muted, style = ScreenAds.type.bodySmall,
                    )
                    else -> Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Palette extraite du logo (aperçu des 4 couleurs).
                        Row(
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Four swatches, in the order background, accent, text, surface,
                            // overlap by shifting each one left by 8dp times its index, so the
                            // fourth moves by -24dp. The 2dp ring in the screen background colour
                            // keeps the edges of neighbouring circles apart.
                            listOf(
                                custom.palette.background, custom.palette.accent,
                                custom.palette.text, custom.palette.surface,
                            ).forEachIndexed { i, argb ->
                                Box(
                                    Modifier.offset((-8 * i).dp).size(30.dp)
                                        .border(2.dp, c.bg, CircleShape).clip(CircleShape)
                                        .background(Color(argb)),
                                )
                            }
                        }
                        // The font enum name is turned into a label: underscores become spaces and
                        // everything is lowercased, then the first letter is capitalised, so
                        // "SOME_FONT" becomes "Some font". The sample text is also drawn in that
                        // font and its style.
                        Text(
                            custom.titleFont.name.replace('_', ' ').lowercase()
                                .replaceFirstChar { it.uppercase() },
                            color = c.text, fontSize = 18.sp,
                            fontStyle = if (custom.titleFont.isItalic()) FontStyle.Italic else FontStyle.Normal,
                            fontFamily = custom.titleFont.toFamily(),
                        )
                        // This text is always the same; it names the body font shown next to the
                        // title font.
                        Text(
                            "+ Inter",
                            color = c.muted, style = ScreenAds.type.bodySmall,
                        )
                        Spacer(Modifier.weight(1f))
                        // applyCustom receives onApplied, so the ViewModel decides when to call
                        // it.
                        TextLink(
                            text = "Utiliser →",
                            onClick = { vm.applyCustom(onApplied) },
                        )
                    }
                }
            }
            // The bottom spacer keeps the last content off the fixed button row when scrolled to
            // the end.
            Spacer(Modifier.height(16.dp))
        }

        // ── Bouton qui active ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "Autres idées" is disabled while a request is running and while the description is
            // empty or only whitespace.
            GhostButton(
                text = "Autres idées",
                onClick = vm::more,
                enabled = !ui.loading && ui.description.isNotBlank(),
            )
            // The button is enabled only when selectedIdea resolves to an idea, and ui.applying
            // puts it in its loading state while applyIdea runs.
            PrimaryButton(
                text = "Utiliser ce fond",
                onClick = { vm.applyIdea(onApplied) },
                modifier = Modifier.weight(1f),
                enabled = selectedIdea != null,
                loading = ui.applying,
            )
        }
    }
}

/** Reflet qui balaie la zone pendant l'attente des propositions IA. */
@Composable
private fun Shimmer(modifier: Modifier) {
    // The infinite transition runs for as long as Shimmer stays in composition, and stops when
    // AnimatedContent removes it.
    val transition = rememberInfiniteTransition(label = "reflet")
    // x moves linearly from -200 to 400 over 1000 ms, then jumps back to the start. Since the
    // gradient spans x to x + 200, the highlight band starts off the left edge and slides right in
    // pixel units.
    val x by transition.animateFloat(
        initialValue = -200f, targetValue = 400f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing)),
        label = "x",
    )
    // Outside the startX..endX band, the gradient's edge colours extend to fill the area, and both
    // ends use the same colour, so only the band between them appears as a highlight.
    Box(modifier.background(
        Brush.horizontalGradient(
            colors = listOf(Color(0xFF161618), Color(0xFF26262A), Color(0xFF161618)),
            startX = x, endX = x + 200f,
        ),
    ))
}

/** Saisie de la description, soulignée, suivie du lien « Proposer des fonds ». */
@Composable
private fun DescriptionField(
    value: String,
    onChange: (String) -> Unit,
    onGo: () -> Unit,
) {
    // The field is a BasicTextField with a custom decoration: a placeholder with a blinking bar,
    // an underline and a submit link that calls the same onGo as the keyboard action.
    val c = ScreenAds.colors
    // Curseur clignotant après le texte d'exemple (cycle d'1 s : plein puis vide).
    val curseur = rememberInfiniteTransition(
        label = "curseur",
    )
    // The custom easing is a step. For the first half of each 1000 ms cycle, the eased fraction is
    // 0, so the value stays at 1 (opaque). For the second half, it is 1, so the value is 0
    // (hidden). Restart then begins again from opaque.
    val clignote by curseur.animateFloat(
        initialValue = 1f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 1000,
                easing = Easing { t ->
                    if (t < 0.5f) 0f else 1f
                },
            ),
            repeatMode = RepeatMode.Restart,
        ),
        label = "clignote",
    )
    // The field, the underline and the link form one column that enters with the same 100 ms delay
    // as the headline.
    Column(modifier = Modifier.padding(top = 14.dp).enterUp(delayMs = 100)) {
        // ImeAction.Go shows a Go key, and KeyboardActions sends it to onGo, so pressing it does
        // the same thing as tapping "Proposer des fonds".
        BasicTextField(
            value = value,
            onValueChange = onChange,
            textStyle = ScreenAds.type.body.copy(color = c.text, lineHeight = 21.sp),
            cursorBrush = SolidColor(c.accent),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            keyboardActions = KeyboardActions(onGo = { onGo() }),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(bottom = 10.dp)
                .semantics { contentDescription = "Description de l'établissement" },
            decorationBox = { inner ->
                Box {
                    // The example text and the blinking bar show only when the value is empty.
                    // Once the user types a single character, both disappear, and only the real
                    // cursor drawn with cursorBrush remains.
                    if (value.isEmpty()) {
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                "Salon de thé chaleureux, pâtisseries maison, tons dorés",
                                color = c.muted, style = ScreenAds.type.body,
                            )
                            Box(
                                Modifier.padding(start = 2.dp).width(2.dp).height(18.dp)
                                    .background(c.accent.copy(alpha = clignote)),
                            )
                        }
                    }
                    // inner() is called in both cases so the editable text and the real cursor are
                    // always laid out, with the placeholder drawn beneath them in the same Box.
                    inner()
                }
            },
        )
        // Soulignement du champ.
        Box(Modifier.fillMaxWidth().height(1.dp).background(c.lineStrong))
        // « proposer des fonds » sur la ligne du bas.
        TextLink(text = "Proposer des fonds →", onClick = onGo)
    }
}

/** Vignette d'une idée : dégradé de sa palette, miniature et nom en bas. */
@Composable
private fun IdeaThumb(
    idea: BackgroundIdea,
    selected: Boolean,
    vm: StudioViewModel,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Each thumbnail shows the idea's palette as a gradient at once, then covers it with a
    // rendered bitmap when that becomes available.
    val c = ScreenAds.colors
    // Miniature calculée hors du thread principal.
    val bmp = produceState<Bitmap?>(null, idea.id) {
        value = withContext(Dispatchers.Default) {
            vm.thumbnail(idea.background)
        }
    }.value
    // clip comes before border, clickable and background, so the ripple and the gradient are cut
    // to the 10dp rounded shape. Role.RadioButton with the idea name tells accessibility services
    // that this is one choice in a group. The border is always drawn but stays transparent unless
    // the thumbnail is selected.
    Box(
        modifier = modifier
            .height(92.dp)
            .clip(RoundedCornerShape(10.dp))
            .border(2.dp, if (selected) c.accent else Color.Transparent, RoundedCornerShape(10.dp))
            .clickable(role = Role.RadioButton, onClickLabel = idea.name, onClick = onClick)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(idea.palette.background), Color(idea.palette.surface),
                        Color(idea.palette.accent),
                    ),
                ),
            ),
        contentAlignment = Alignment.BottomStart,
    ) {
        // Until the bitmap arrives, only the gradient shows. ContentScale.Crop then fills the
        // whole 92dp tile without leaving bands, cutting off whatever overflows.
        bmp?.let {
            Image(
                bitmap = it.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
            )
        }
        // The name strip is drawn after the image, so it sits on top, with a semi-transparent dark
        // backing for legibility. maxLines = 1 keeps long names from growing the strip past a
        // single line.
        Text(
            text = idea.name,
            color = Color(0xFFF5F3EE),
            style = ScreenAds.type.bodySmall.copy(
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            ),
            maxLines = 1,
            modifier = Modifier.fillMaxWidth()
                .background(Color(0xB80C0C0D))
                .padding(horizontal = 6.dp, vertical = 5.dp),
        )
    }
}
