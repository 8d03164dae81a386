/*
 * Renders an about-and-feedback section: a heading above a bordered card with the title, installed
 * version name and build number, a description, and two full-width actions. Version data is read
 * once from the package manager and reused by the feedback action. That action builds a prefilled
 * email carrying app and device details, and the second button opens a fixed web page through the
 * Compose URI handler.
 */
package net.obrilix.bramblepix.ui.components

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat

/**
 * Callers can pass their own title and description; the defaults are used only when they don't.
 */
@Composable
fun BrambleAboutCard(
    title: String = "BramblePix",
    description: String = "A cozy botanical photo studio for clean cutouts, backdrops and polished edits, crafted by Moss & Lantern.",
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current

    // Keyed on context, so the package lookup runs once per context rather than on every
    // recomposition. Any thrown failure falls back to version "1.0" and build 1, while a null
    // versionName alone becomes "1.0" and the real build code is kept.
    val (versionName, versionCode) = remember(context) {
        runCatching {
            val pm = context.packageManager
            val pkg = pm.getPackageInfo(context.packageName, 0)
            // PackageInfoCompat gives one long build number on every API level, including the
            // major part on newer releases and the old int code on older ones.
            val code = PackageInfoCompat.getLongVersionCode(pkg)
            (pkg.versionName ?: "1.0") to code
        }.getOrElse { "1.0" to 1L }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            text = "About & Feedback",
            style = MaterialTheme.typography.titleLarge,
        )

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            tonalElevation = 0.dp,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = "Version $versionName (Build $versionCode)",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium,
                )

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                // Remembered against every value the lambda reads, so the Button gets a stable
                // onClick that still picks up a changed title or version.
                val sendFeedback = remember<() -> Unit>(title, versionName, versionCode, context) {
                    {
                        // Uri.encode escapes spaces, newlines and ampersands so these values
                        // cannot break the mailto query. For example, a title containing "&" would
                        // otherwise start a new parameter.
                        val subject = Uri.encode("$title v$versionName Feedback")
                        // The body opens with two blank lines and a separator so the user types
                        // above the diagnostic footer.
                        val body = Uri.encode(
                            "\n\n---\n" +
                                    "App: $title v$versionName ($versionCode)\n" +
                                    "Device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
                        )
                        // SENDTO with a mailto URI is matched by email apps rather than by general
                        // share targets.
                        val intent = Intent(Intent.ACTION_SENDTO).apply {
                            data = Uri.parse("mailto:hello@mosslantern.example?subject=$subject&body=$body")
                        }
                        // If no app handles the intent, startActivity throws and runCatching
                        // discards the error, so the tap does nothing instead of crashing.
                        runCatching { context.startActivity(intent) }
                    }
                }

                Button(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    onClick = sendFeedback,
                ) {
                    Text("Send feedback?")
                }
                // The click lambda is remembered against uriHandler, so it stays stable across
                // recompositions.
                OutlinedButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    onClick = remember(uriHandler) { { uriHandler.openUri("https://bramble.mosslantern.example") } },
                ) {
                    Text("https://bramble.mosslantern.example")
                }
            }
        }
    }
}
