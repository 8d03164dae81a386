/*
 * Holds two fixed composable blocks for a home screen: a padded about card and an open-photo label
 * row. Each lambda is a val on a singleton object, so it is created once and reused on every read.
 */
package net.obrilix.bramblepix.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.obrilix.bramblepix.R
import net.obrilix.bramblepix.ui.components.BrambleAboutCard

object HomeStudioScreenSingletons {
  /**
   * The ColumnScope receiver means this block can only be invoked inside a column slot; the
   * padding puts 20 dp on each side and 28 dp below the card.
   */
  internal val aboutSheetContent: @Composable ColumnScope.() -> Unit = {
    BrambleAboutCard(modifier = Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp))
  }

  /**
   * The 20 dp icon has no description because the text beside it already states the action.
   */
  internal val openPhotoButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Rounded.AddPhotoAlternate, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(modifier = Modifier.width(10.dp))
    Text(text = stringResource(R.string.action_open_photo), style = MaterialTheme.typography.titleMedium)
  }
}
