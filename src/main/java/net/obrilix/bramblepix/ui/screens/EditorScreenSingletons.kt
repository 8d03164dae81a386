/*
 * Holds fixed pieces of composable UI for an editing screen: the text for a discard-edits prompt,
 * undo and redo icons, and an export label row. Each piece is a lambda stored in a val of a
 * singleton object, so it is built once and the same instance comes back on every read.
 */
package net.obrilix.bramblepix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Redo
import androidx.compose.material.icons.automirrored.rounded.Undo
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.obrilix.bramblepix.R

object EditorScreenSingletons {
  internal val discardButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Discard")
  }

  internal val keepEditingButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Keep editing")
  }

  internal val discardDialogTitle: @Composable () -> Unit = {
    Text(text = "Discard edits?")
  }

  internal val discardDialogText: @Composable () -> Unit = {
    Text(text = "Your changes to this photo haven't been saved.")
  }

  /**
   * These icons have no text beside them, so the content descriptions read from string resources
   * are what accessibility services announce.
   */
  internal val undoIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.Undo, contentDescription = stringResource(R.string.action_undo))
  }

  internal val redoIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Rounded.Redo, contentDescription = stringResource(R.string.action_redo))
  }

  /**
   * The icon's description is null because the export text beside it already names the action; the
   * 5 dp spacer keeps the 17 dp icon off the label.
   */
  internal val exportButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.Download, contentDescription = null, modifier = Modifier.size(17.dp))
    Spacer(modifier = Modifier.width(5.dp))
    Text(text = stringResource(R.string.action_export), style = MaterialTheme.typography.labelLarge)
  }
}
