/*
 * Holds fixed composable lambdas that draw the contents of the crop panel's buttons. The two
 * RowScope lambdas lay out an 18 dp icon, a spacer and a labelLarge text in a row. The three plain
 * lambdas each draw one icon. Since each lambda sits in a val of an object, it is built once and
 * the same instance serves every caller.
 */
package net.obrilix.bramblepix.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Flip
import androidx.compose.material.icons.rounded.Rotate90DegreesCw
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.obrilix.bramblepix.R

/**
 * Shared composable lambdas used by the crop tool panel's buttons.
 */
object CropToolPanelSingletons {

    // Content of the smart crop button
    internal val smartCropButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(R.string.crop_smart),
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * The rotate icon draws with no text beside it, so it carries its own content description. The
     * row lambdas pass null instead, because their text label already names the action.
     */
    internal val rotateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Rotate90DegreesCw,
            contentDescription = "Rotate 90 degrees"
        )
    }

    /**
     * Draws the Flip icon alone, described as a horizontal flip.
     */
    internal val flipHorizontalIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Flip,
            contentDescription = "Flip horizontally"
        )
    }

    /**
     * Vertical flip uses the SwapVert icon rather than a rotated Flip, and it also needs its own
     * description.
     */
    internal val flipVerticalIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SwapVert,
            contentDescription = "Flip vertically"
        )
    }

    // Content of the apply button
    internal val applyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(
            text = "Apply",
            style = MaterialTheme.typography.labelLarge
        )
    }
}
