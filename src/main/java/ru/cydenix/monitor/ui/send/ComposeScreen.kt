/*
 * Renders the screen for composing a message to monitors: a text field, an optional photo, a
 * recipient mode and, in manual mode, a checklist of monitors. Screen state comes from
 * ComposeViewModel's state flow, and every user action goes back to the view model through its
 * methods, so the UI keeps no state of its own apart from scroll position. The photo picker hands
 * back a Uri, which becomes an upload part through buildImagePart only when the send button is
 * tapped. Once the state carries a result message, a success overlay that can't be dismissed is
 * shown; after SENT_OVERLAY_MS the result is consumed and onSent is called.
 */
package ru.cydenix.monitor.ui.send

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import ru.cydenix.monitor.CydenixApp
import ru.cydenix.monitor.data.remote.dto.ComposeMonitorDto
import ru.cydenix.monitor.ui.theme.greenOnline
import ru.cydenix.monitor.ui.theme.redOffline
import ru.cydenix.monitor.ui.util.buildImagePart

/**
 * Time in milliseconds, here 1800, that the success overlay stays up before the screen clears the
 * result and calls onSent.
 */
private const val SENT_OVERLAY_MS = 1800L

/**
 * [viewModel] по умолчанию создаётся фабрикой из контейнера приложения.
 */
@Composable
fun ComposeScreen(
    onSent: () -> Unit,
    viewModel: ComposeViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The cast throws if the application class is not CydenixApp.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CydenixApp
                ComposeViewModel(app.container.messagesRepository)
            }
        },
    ),
) {
    // Collection pauses while the lifecycle is below STARTED, and each new state value recomposes
    // the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Read during composition because the send button's onClick lambda runs outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current

    // The picker returns null when the user backs out, so cancelling leaves any photo picked
    // earlier in place.
    val pickImage = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let(viewModel::onImagePicked) }

    // Read once into a local so the overlay check and the LaunchedEffect key below see the same
    // value.
    val sentMessage = state.resultMessage
    if (sentMessage != null) SentOverlay(sentMessage)

    // после успешной отправки — оверлей поверх экрана, гарантируем переход
    LaunchedEffect(sentMessage) {
        // The effect is keyed on the message, so it restarts whenever the message changes; when
        // the message turns null it runs again and does nothing.
        if (sentMessage != null) {
            // If the screen leaves composition during this delay, the coroutine is cancelled and
            // neither consumeResult nor onSent runs.
            delay(SENT_OVERLAY_MS)
            viewModel.consumeResult()
            onSent()
        }
    }

    // The monitor rows are placed with forEach inside this scrolling column, so the whole list is
    // composed at once and scrolls along with the form.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        OutlinedTextField(
            value = state.text,
            onValueChange = viewModel::onTextChange,
            label = { Text("Сообщение") },
            placeholder = { Text("Текст, видимый на мониторах. Можно добавить фото.") },
            supportingText = { Text("${state.text.length} / $MESSAGE_MAX_LENGTH") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
        )

        val imageUri = state.imageUri
        // With a photo chosen, the screen shows a preview and a remove button in place of the pick
        // button.
        if (imageUri != null) {
            // ContentScale.Fit scales the whole image to fit inside the 200 dp tall box without
            // cropping.
            AsyncImage(
                model = imageUri,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Fit,
            )
            TextButton(onClick = viewModel::clearImage) { Text("Убрать фото") }
        } else {
            // ImageOnly limits the system picker to images, so videos can't be selected.
            OutlinedButton(onClick = {
                pickImage.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            }) { Text("Добавить фото") }
        }

        HorizontalDivider()
        Text("Кому отправить", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        ModeRow("Всем своим и избранным", ComposeMode.FAVORITES, state.mode, viewModel::onModeChange)
        ModeRow("Выбрать мониторы", ComposeMode.MANUAL, state.mode, viewModel::onModeChange)

        if (state.mode == ComposeMode.MANUAL) {
            // Loading is checked before emptiness, so an empty list that is still loading shows
            // the spinner rather than "no monitors".
            when {
                state.loadingMonitors -> CircularProgressIndicator(Modifier.size(24.dp))
                state.monitors.isEmpty() -> Text(
                    "Нет мониторов для отправки",
                    color = MaterialTheme.colorScheme.error,
                )
                else -> state.monitors.forEach { monitor ->
                    MonitorRow(
                        monitor = monitor,
                        checked = monitor.id in state.selected,
                        onToggle = { viewModel.toggleMonitor(monitor.id) },
                    )
                }
            }
        }

        state.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(Modifier.height(4.dp))
        // The image part is built from the Uri at tap time; with no photo, send receives null.
        Button(
            onClick = { viewModel.send(state.imageUri?.let { buildImagePart(context, it) }) },
            enabled = !state.sending,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner takes the place of the label for as long as sending is true.
            if (state.sending) CircularProgressIndicator(
                Modifier.size(20.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.onPrimary,
            ) else Text("Отправить сообщение")
        }
        Text(
            "Мониторы получат сообщение в течение минуты.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun ModeRow(
    label: String,
    mode: ComposeMode,
    selectedMode: ComposeMode,
    onSelect: (ComposeMode) -> Unit,
) {
    // Both the whole row and its radio button call onSelect with the row's own mode, so tapping
    // anywhere on the row selects it.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onSelect(mode) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selectedMode == mode, onClick = { onSelect(mode) })
        Spacer(Modifier.width(4.dp))
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun MonitorRow(monitor: ComposeMonitorDto, checked: Boolean, onToggle: () -> Unit) {
    // A monitor that cannot receive still appears, but its row and checkbox are both disabled, so
    // it can't be toggled.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(enabled = monitor.canReceive, onClick = onToggle),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The new checked value is ignored and the toggle is left to the view model, so the box
        // shows whatever state.selected holds.
        Checkbox(checked = checked, onCheckedChange = { onToggle() }, enabled = monitor.canReceive)
        Spacer(Modifier.width(4.dp))
        Column(Modifier.weight(1f)) {
            // The label is used only if not blank. Label "Kitchen" with name "m1" gives "Kitchen
            // (m1)", or just "Kitchen" if the name is null. With a blank label it shows the name,
            // or "Монитор" if the name is null.
            val title = if (!monitor.label.isNullOrBlank())
                monitor.label + (monitor.name?.let { " ($it)" } ?: "") else monitor.name ?: "Монитор"
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // Example: uid "A1", not own, not receiving gives "A1 · чужой · 🔒 не принимает от
            // других"; with a null uid the same line starts with " · ".
            val sub = buildString {
                append(monitor.monitorUid ?: "")
                if (!monitor.isOwn) append(" · чужой")
                if (!monitor.canReceive) append(" · 🔒 не принимает от других")
            }
            Text(sub, style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The dot is green when monitor.online is true and red otherwise.
        Text("●", color = if (monitor.online) greenOnline else redOffline,
            style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun SentOverlay(message: String) {
    // The empty dismiss handler and both dismiss flags set to false mean only the caller can close
    // the overlay, by no longer composing it once the result message turns null.
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(24.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("✅", style = MaterialTheme.typography.headlineMedium)
                Text(message, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge)
                Text("Отправляем на мониторы…",
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
