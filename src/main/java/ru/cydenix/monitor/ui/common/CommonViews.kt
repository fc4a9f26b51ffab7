/*
 * Stateless Compose pieces shared by the feed and cabinet screens for loading, failure and action
 * results and for drawing message images and unread marks; every action goes back through a
 * callback parameter.
 */
package ru.cydenix.monitor.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ru.cydenix.monitor.ui.theme.greenOnline
import ru.cydenix.monitor.ui.theme.unreadRed
import ru.cydenix.monitor.ui.util.absoluteUrl

/**
 * Fills all available space and centers the spinner, so a screen shows it in place of its content.
 */
@Composable
fun LoadingBox() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Centered error text over a retry button that calls onRetry directly, e.g. the screen's load.
 */
@Composable
fun ErrorBox(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Button(onClick = onRetry) { Text("Повторить") }
    }
}

/** Итог действия: сообщение (зелёным) или ошибка (красным), «OK» убирает его. */
@Composable
fun ActionNote(info: String?, error: String?, onDismiss: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Error wins: with both set only the error shows, in red; with only info it is green; with
        // neither the text is empty but OK remains.
        Text(
            error ?: info.orEmpty(),
            modifier = Modifier.weight(1f),
            color = if (error != null) MaterialTheme.colorScheme.error else greenOnline,
        )
        TextButton(onClick = onDismiss) { Text("OK") }
    }
}

/** Картинка сообщения; адрес с сервера может быть относительным. */
@Composable
fun MessageImage(imageUrl: String?, onClick: (() -> Unit)? = null) {
    // A null imageUrl stays a null model and skips absoluteUrl; Fit with a 240dp height cap
    // shrinks tall images whole rather than cropping, and only a given onClick makes it clickable.
    AsyncImage(
        model = imageUrl?.let(::absoluteUrl),
        contentDescription = "Картинка сообщения",
        contentScale = ContentScale.Fit,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 240.dp)
            .clip(RoundedCornerShape(8.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    )
}

/** Красная точка «непрочитано». */
@Composable
fun UnreadDot() {
    // Clip comes before background so the red fill takes the circle shape.
    Box(Modifier.size(8.dp).clip(CircleShape).background(unreadRed))
}
