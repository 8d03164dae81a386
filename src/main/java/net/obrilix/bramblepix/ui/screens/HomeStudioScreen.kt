/*
 * Draws the home screen: a header with logo, an about button and a theme toggle, then a gradient
 * hero card with a canvas-drawn branch and a start button, a two-by-two grid of tool tiles, and a
 * row of sample photo cards. The screen edits nothing itself. Every action goes up through the
 * callbacks: tool entry points call onPickPhoto with the chosen EditorTool, and sample cards call
 * onOpenSample with their StudioSample. Its only local state is whether the about sheet is open.
 * QuickToolTile and SamplePhotoCard are private helpers that share one bordered, clipped,
 * clickable Surface pattern.
 */
package net.obrilix.bramblepix.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.rounded.AutoFixHigh
import androidx.compose.material.icons.rounded.Crop
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Eco
import androidx.compose.material.icons.rounded.LayersClear
import androidx.compose.material.icons.rounded.LightMode
import androidx.compose.material.icons.rounded.PhotoSizeSelectLarge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.obrilix.bramblepix.R
import net.obrilix.bramblepix.model.EditorTool
import net.obrilix.bramblepix.model.StudioCatalog
import net.obrilix.bramblepix.model.StudioSample

/**
 * The caller owns the theme. isDark only picks the toggle icon and the hero gradient, so
 * onToggleTheme must flip the value the caller passes back in, or neither will change on the next
 * recomposition.
 */
@Composable
fun HomeStudioScreen(
    isDark: Boolean,
    onToggleTheme: () -> Unit,
    onPickPhoto: (EditorTool) -> Unit,
    onOpenSample: (StudioSample) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once per composition, so every colour below follows the theme that is active now.
    val scheme = MaterialTheme.colorScheme
    // rememberSaveable keeps the open or closed sheet state across configuration changes such as
    // rotation, where plain remember would reset it to false.
    var showAbout by rememberSaveable { mutableStateOf(false) }

    // The sheet exists only while showAbout is true. Any dismissal, whether a swipe or a scrim
    // tap, sets it back to false and removes the sheet from composition. skipPartiallyExpanded
    // opens it straight at full height instead of half height.
    if (showAbout) {
        ModalBottomSheet(
            onDismissRequest = { showAbout = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            content = HomeStudioScreenSingletons.aboutSheetContent,
        )
    }
    // The background is painted before the bar paddings, so it fills the screen behind the status
    // and navigation bars while the content stays clear of them. TopCenter centres the
    // width-capped column on wide screens.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(scheme.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Modifier order matters here. widthIn before fillMaxSize caps the column at 640dp wide.
        // verticalScroll comes before padding, so the padding scrolls with the content instead of
        // staying fixed at the edges.
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            // SpaceBetween pushes the logo and title group to the start and the two action buttons
            // to the end.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The image is clipped and bordered with the same 13dp rounded shape so the
                    // outline follows the rounded corners. Crop fills the 42dp square without
                    // letterboxing.
                    Image(
                        painter = painterResource(id = R.drawable.img_bramble_botanical_icon),
                        contentDescription = stringResource(R.string.app_name),
                        modifier = Modifier
                            .size(42.dp)
                            .clip(RoundedCornerShape(13.dp))
                            .border(1.dp, scheme.outline.copy(alpha = 0.6f), RoundedCornerShape(13.dp)),
                        contentScale = ContentScale.Crop
                    )
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            text = stringResource(R.string.app_name),
                            color = scheme.onBackground,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            text = stringResource(R.string.tagline),
                            color = scheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }

                // The two buttons share a look: 48dp circles with a low container fill and a faint
                // outline.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only sets showAbout; the sheet itself is composed above. The test tag lets
                    // UI tests find this button.
                    IconButton(
                        onClick = { showAbout = true },
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(scheme.surfaceContainerLow)
                            .border(1.dp, scheme.outline.copy(alpha = 0.45f), CircleShape)
                            .testTag("about_button"),
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Info,
                            contentDescription = "About & Feedback",
                            tint = scheme.primary,
                        )
                    }
                    // The icon shows the mode the tap switches to: a sun while dark and a moon
                    // while light.
                    IconButton(
                        onClick = onToggleTheme,
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(scheme.surfaceContainerLow)
                            .border(1.dp, scheme.outline.copy(alpha = 0.45f), CircleShape)
                            .testTag("toggle_theme_button"),
                    ) {
                        Icon(
                            imageVector = if (isDark) Icons.Rounded.LightMode else Icons.Rounded.DarkMode,
                            contentDescription = stringResource(R.string.action_toggle_theme),
                            tint = scheme.primary,
                        )
                    }
                }
            }

            // The clip comes before the background, so the gradient is cut to the 28dp corners.
            // Brush.linearGradient with its default start and end runs diagonally across the card.
            // The three stops are fixed colours chosen by isDark, not taken from the scheme.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(28.dp))
                    .background(
                        brush = Brush.linearGradient(
                            colors = if (isDark) {
                                listOf(Color(0xFF1C2D23), Color(0xFF232922), Color(0xFF281E27))
                            } else {
                                listOf(Color(0xFFEAF3EC), Color(0xFFFBF6EA), Color(0xFFF6EBE5))
                            },
                        ),
                    )
                    .border(
                        width = 1.dp,
                        color = scheme.outline.copy(alpha = 0.65f),
                        shape = RoundedCornerShape(28.dp),
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The branch and berries use primary at low alpha. Dark mode uses a slightly
                // higher alpha (0.16 against 0.12; 0.22 against 0.16 for leafColor).
                val branchColor = scheme.primary.copy(alpha = if (isDark) 0.16f else 0.12f)
                val leafColor = scheme.secondary.copy(alpha = if (isDark) 0.22f else 0.16f)
                // Decorative branch with berries in the top-right corner of the hero card
                Canvas(modifier = Modifier.matchParentSize()) {
                    // Only x positions scale with card width; y values and radii are raw pixels.
                    // On a card 1000px wide, the branch runs from (720, 0) to (960, 118), and the
                    // largest berry sits at (860, 34).
                    val w = size.width
                    // One cubic curve from the top edge toward the right side, bent by two control
                    // points at 48px and 52px down.
                    val branch = Path().apply {
                        moveTo(w * 0.72f, 0f)
                        cubicTo(
                            w * 0.78f, 48f,
                            w * 0.88f, 52f,
                            w * 0.96f, 118f,
                        )
                    }
                    // A 4px stroke with round caps, so the open ends of the curve are rounded
                    // rather than square.
                    drawPath(
                        path = branch,
                        color = branchColor,
                        style = Stroke(width = 4f, cap = StrokeCap.Round),
                    )
                    // The two larger circles use the branch colour and sit along the curve's upper
                    // part.
                    drawCircle(
                        color = branchColor,
                        radius = 24f,
                        center = Offset(w * 0.86f, 34f),
                    )
                    drawCircle(
                        color = branchColor,
                        radius = 18f,
                        center = Offset(w * 0.77f, 66f),
                    )
                    // The two smallest circles use leafColor, from the secondary colour, to set
                    // them apart from the branch.
                    drawCircle(
                        color = leafColor,
                        radius = 9f,
                        center = Offset(w * 0.91f, 76f),
                    )
                    drawCircle(
                        color = leafColor,
                        radius = 7f,
                        center = Offset(w * 0.86f, 88f),
                    )
                }

                // This column is composed after the Canvas, so the text and button draw over the
                // decoration. matchParentSize on the Canvas means the card's height comes from
                // this column alone.
                Column(
                    modifier = Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // RoundedCornerShape(50) is a percentage, so the corners are half the height
                    // and the badge is a pill.
                    Surface(
                        shape = RoundedCornerShape(50),
                        color = scheme.primaryContainer.copy(alpha = 0.85f),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // This icon is decorative; the label next to it carries the meaning,
                            // so contentDescription is null.
                            Icon(
                                imageVector = Icons.Rounded.Eco,
                                contentDescription = null,
                                modifier = Modifier.size(14.dp),
                                tint = scheme.primary,
                            )
                            Text(
                                text = "Bramble Suite • Clean Cutouts & Smart Framing",
                                color = scheme.onPrimaryContainer,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }

                    Text(
                        text = stringResource(R.string.hero_title),
                        color = scheme.onSurface,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    Text(
                        text = stringResource(R.string.hero_subtitle),
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // This adds to the column's 14dp spacing on both sides, so the gap from
                    // subtitle to button is 14 + 2 + 14 = 30dp.
                    Spacer(modifier = Modifier.height(2.dp))
                    // Opens the photo picker for the cutout tool, the same entry point as the
                    // first quick tool tile.
                    Button(
                        onClick = { onPickPhoto(EditorTool.CUTOUT) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .testTag("open_photo_button"),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = scheme.primary,
                            contentColor = scheme.onPrimary,
                        ),
                        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 14.dp),
                    ) {
                        // The icon has no description because the label beside it names the
                        // action.
                        Icon(
                            imageVector = Icons.Rounded.AutoFixHigh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        // The leading spaces take the place of a Spacer between icon and label.
                        // softWrap false with Ellipsis keeps the label on one line in narrow
                        // cards.
                        Text(
                            text = "  Tap to Start Magic",
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                }
            }

            // Two rows of two tiles. Each tile has weight(1f), so in a row it gets half of the
            // width left after the 12dp gap.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = stringResource(R.string.section_quick_tools),
                    color = scheme.onBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each tile maps to one EditorTool through onPickPhoto; the tile itself knows
                    // nothing of the tool.
                    QuickToolTile(
                        title = "Remove BG",
                        subtitle = "Halo-free transparent",
                        icon = Icons.Rounded.LayersClear,
                        accent = scheme.primary,
                        container = scheme.primaryContainer.copy(alpha = 0.7f),
                        onClick = { onPickPhoto(EditorTool.CUTOUT) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("quick_tool_cutout"),
                    )
                    QuickToolTile(
                        title = "Smart Crop",
                        subtitle = "Auto frame & ratios",
                        icon = Icons.Rounded.Crop,
                        accent = scheme.secondary,
                        container = scheme.secondaryContainer.copy(alpha = 0.7f),
                        onClick = { onPickPhoto(EditorTool.CROP) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("quick_tool_crop"),
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    QuickToolTile(
                        title = "Resize",
                        subtitle = "Exact px & presets",
                        icon = Icons.Rounded.PhotoSizeSelectLarge,
                        accent = scheme.tertiary,
                        container = scheme.tertiaryContainer.copy(alpha = 0.72f),
                        onClick = { onPickPhoto(EditorTool.RESIZE) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("quick_tool_resize"),
                    )
                    // This tile uses surfaceContainerLow at full alpha for its icon box, unlike
                    // the tinted containers on the other three.
                    QuickToolTile(
                        title = "Filters & Type",
                        subtitle = "Gradients & serif text",
                        icon = Icons.Rounded.AutoFixHigh,
                        accent = scheme.primary,
                        container = scheme.surfaceContainerLow,
                        onClick = { onPickPhoto(EditorTool.FILTERS) },
                        modifier = Modifier
                            .weight(1f)
                            .testTag("quick_tool_filters"),
                    )
                }
            }

            // A header row with the section title at the start and a hint at the end, above the
            // sample cards.
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.section_quick_start),
                        color = scheme.onBackground,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "Tap to test cutout",
                        color = scheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One card per catalog sample, all in a single row with equal weight and no
                    // wrapping. With two samples on 400dp of width, each card is (400 − 14) / 2 =
                    // 193dp; more samples make every card narrower. Tags use sample.id, so two
                    // samples with the same id get the same tag.
                    StudioCatalog.samples.forEach { sample ->
                        SamplePhotoCard(
                            sample = sample,
                            onClick = { onOpenSample(sample) },
                            modifier = Modifier
                                .weight(1f)
                                .testTag("sample_card_${sample.id}"),
                        )
                    }
                }
            }

            // Together with the column's 22dp spacing this leaves 30dp below the last section.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}

/**
 * The caller supplies size through modifier, here a weight. The border is drawn before the clip,
 * and clickable comes after it, so the press ripple is clipped to the 18dp corners.
 */
@Composable
private fun QuickToolTile(
    title: String,
    subtitle: String,
    icon: ImageVector,
    accent: Color,
    container: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier
            .border(1.dp, scheme.outline.copy(alpha = 0.55f), RoundedCornerShape(18.dp))
            .clip(RoundedCornerShape(18.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = scheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 42dp rounded square filled with the container colour, with the icon centred in it.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(container),
                contentAlignment = Alignment.Center,
            ) {
                // The icon takes the tile title as its description, so assistive tools announce it
                // by name.
                Icon(
                    imageVector = icon,
                    contentDescription = title,
                    modifier = Modifier.size(21.dp),
                    tint = accent,
                )
            }
            // weight(1f) gives the text column the width left after the icon box, so long titles
            // and subtitles get an ellipsis instead of pushing the tile wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = subtitle,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * The same surface pattern as QuickToolTile, with larger 22dp corners and 2dp tonal elevation. The
 * image and both texts come from the StudioSample.
 */
@Composable
private fun SamplePhotoCard(
    sample: StudioSample,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier
            .border(1.dp, scheme.outline.copy(alpha = 0.55f), RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(22.dp),
        color = scheme.surface,
        tonalElevation = 2.dp,
    ) {
        Column {
            // aspectRatio(0.88f) makes the image area taller than it is wide: a card 176dp wide
            // gets an image 200dp tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.88f),
                contentAlignment = Alignment.TopStart,
            ) {
                // sample.resId is passed to painterResource as a drawable id. Crop fills the whole
                // box and trims whatever falls outside the 0.88 ratio.
                Image(
                    painter = painterResource(id = sample.resId),
                    contentDescription = sample.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Both lines are capped at one line with an ellipsis, so every card's text area has
            // the same height whatever the sample's title length.
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
                Text(
                    text = sample.title,
                    color = scheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Text(
                    text = sample.subtitle,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
