/*
 * Shows the add-monitor screen. It renders one snapshot of AddMonitorViewModel state as a keyed
 * LazyColumn, and each section sends user input back to the view model. The available list is
 * requested once when the screen enters composition. A non-null createdMonitorId is passed on
 * through onCreated. Every action control is disabled while actionInProgress is true, so a second
 * request cannot start while one is running. The «Готово» button is the exception.
 */
package ru.cydenix.monitor.ui.monitor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import ru.cydenix.monitor.CydenixApp
import ru.cydenix.monitor.data.remote.dto.AvailableMonitorDto
import ru.cydenix.monitor.ui.theme.greenOnline
import ru.cydenix.monitor.ui.theme.redOffline

/**
 * «Добавить монитор». Секции в LazyColumn: сообщения, «Свой монитор» (создание),
 * «Чужой монитор по UID», «Доступные мониторы» и кнопка «Готово».
 * После создания своего монитора вызывается [onCreated] с id созданного.
 */
@Composable
fun AddMonitorScreen(
    onDone: () -> Unit,
    onCreated: (Int) -> Unit, // → id только что созданного монитора
    viewModel: AddMonitorViewModel = viewModel(
        factory = viewModelFactory {
            // This initializer runs only when the owner's ViewModelStore has no
            // AddMonitorViewModel yet, so later recompositions reuse the same instance and its
            // repository.
            initializer {
                // Assumes the application class is CydenixApp. Any other application class makes
                // this cast throw.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as CydenixApp
                AddMonitorViewModel(app.container.monitorsRepository)
            }
        },
    ),
) {
    // Collection pauses while the lifecycle is below STARTED. Reading `state` through the delegate
    // makes each composable that uses it recompose on every new snapshot.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // With the constant key, this load runs once each time the screen enters composition, such as
    // after activity recreation, while the ViewModel instance survives.
    LaunchedEffect(Unit) { viewModel.loadAvailable() }
    // This effect restarts only when the id value changes. A null id does nothing, and the same id
    // set twice in a row does not fire again. If the screen re-enters composition while the id is
    // still set, onCreated is called again.
    LaunchedEffect(state.createdMonitorId) {
        state.createdMonitorId?.let { onCreated(it) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The info and error sections exist only while their messages are non-null. Their fixed
        // keys let the lazy list keep item identity as they appear and disappear.
        state.info?.let { info ->
            item(key = "info") { InfoItem(info, viewModel, state) }
        }
        state.error?.let { err ->
            item(key = "error") { ErrorItem(err) }
        }

        item(key = "own") { OwnItem(viewModel, state) }
        item(key = "by-uid") { ForeignItem(viewModel, state) }

        item(key = "available-title") { AvailableTitleItem(state) }

        // The empty-state line depends on the loaded list, not on availableTotal, which the title
        // shows.
        if (state.available.isEmpty()) {
            item(key = "available-empty") { AvailableEmptyItem() }
        } else {
            // Lazy list keys must be unique, and duplicate monitor ids would make the list throw.
            // The "avail-" prefix keeps these keys from colliding with fixed keys such as "done".
            items(state.available, key = { "avail-${it.id}" }) { monitor ->
                AvailableItem(monitor, viewModel, state)
            }
        }

        // The done button is the last item, so it only shows after scrolling past the full
        // available list.
        item(key = "done") { DoneItem(onDone) }
    }
}

/** Карточка 1 — создание собственного монитора Cydenix. */
@Composable
private fun OwnMonitorCard(
    name: String,
    enabled: Boolean,
    onNameChange: (String) -> Unit,
    onCreate: () -> Unit,
) {
    // Stateless card: the name is hoisted. A single `enabled` flag locks both the text field and
    // the button, so the name cannot change while a create request runs.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "\ud83d\udda8\ufe0f Свой монитор",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Добавьте своё устройство «Монитор Cydenix» — сможете его настроить и получать на его дисплей сообщения и картинки.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = name,
                onValueChange = onNameChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { OwnNameLabel() },
                singleLine = true,
            )
            Button(onClick = onCreate, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                OwnCreateButtonText()
            }
            Text(
                "После создания сразу откроются настройки монитора: там код активации (5 цифр) для AP-портала Wemos.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Карточка 2 — добавление чужого монитора по UID. */
@Composable
private fun ForeignMonitorCard(
    uid: String,
    label: String,
    enabled: Boolean,
    onUidChange: (String) -> Unit,
    onLabelChange: (String) -> Unit,
    onAdd: () -> Unit,
) {
    // Stateless card: the UID and the label text are both hoisted to the caller. One `enabled`
    // flag disables both fields and the add button together.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "\ud83c\udf10 Чужой монитор (по UID)",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Отправка сработает только если владелец включил «Получать сообщения от всех».",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            OutlinedTextField(
                value = uid,
                onValueChange = onUidChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { ForeignUidLabel() },
                singleLine = true,
            )
            OutlinedTextField(
                value = label,
                onValueChange = onLabelChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                label = { ForeignLabelLabel() },
                singleLine = true,
            )
            Button(onClick = onAdd, modifier = Modifier.fillMaxWidth(), enabled = enabled) {
                ForeignAddButtonText()
            }
        }
    }
}

/**
 * Строка доступного монитора:
 * - свой монитор — только бейдж «ваш монитор»;
 * - уже добавленный — «✓ уже у вас» + кнопка удаления;
 * - прочие — кнопка «Добавить».
 */
@Composable
private fun AvailableMonitorCard(
    monitor: AvailableMonitorDto,
    enabled: Boolean,
    onAdd: () -> Unit,
    onRemove: () -> Unit,
) {
    // Renders one available monitor. The caller passes add and remove as lambdas that already hold
    // the monitor's uid or favorite id.
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The dot shows online status in colour only; the monitor name follows it.
                Text(
                    "●",
                    color = if (monitor.online) greenOnline else redOffline,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.width(6.dp))
                // weight(1f) lets the name take the leftover width, which pushes the «ваш монитор»
                // badge to the right edge. A null name falls back to a generic label.
                Text(
                    monitor.name ?: "Монитор",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                if (monitor.isOwn) {
                    Text(
                        "ваш монитор",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // Each optional field is added only when it is non-null and not blank, in a fixed
            // order. The inactive marker comes last. Example: owner "ops", blank city, uid "M1",
            // no lastSeenText, active = false gives "владелец: ops · M1 · отключён".
            val metaParts = buildList {
                monitor.ownerUsername?.takeIf { it.isNotBlank() }
                    ?.let { add("владелец: $it") }
                monitor.city?.takeIf { it.isNotBlank() }?.let { add("\ud83c\udfd9 $it") }
                monitor.monitorUid?.takeIf { it.isNotBlank() }?.let { add(it) }
                monitor.lastSeenText?.takeIf { it.isNotBlank() }
                    ?.let { add("контакт: $it") }
                if (!monitor.active) add("отключён")
            }
            // If every part was skipped, the meta line is left out entirely rather than shown
            // empty.
            if (metaParts.isNotEmpty()) {
                Text(
                    metaParts.joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            when {
                // isOwn is checked first, so a monitor that is both own and favorite shows no add
                // or remove controls.
                monitor.isOwn -> {}
                monitor.isFavorite -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "✓ уже у вас",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            color = greenOnline,
                        )
                        OutlinedButton(onClick = onRemove, enabled = enabled) {
                            RemoveButtonText()
                        }
                    }
                }
                else -> {
                    Button(onClick = onAdd, enabled = enabled) { AddButtonText() }
                }
            }
        }
    }
}

/**
 * Shows the info message. createdUid and createdApiKey are added under it only when the state
 * holds them. OK hands dismissal to clearMessage.
 */
@Composable
private fun InfoItem(info: String, viewModel: AddMonitorViewModel, state: AddMonitorUiState) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(info, color = greenOnline, style = MaterialTheme.typography.bodyMedium)
            state.createdUid?.let { Text("UID: $it", style = MaterialTheme.typography.labelSmall) }
            state.createdApiKey?.let { Text("API key: $it", style = MaterialTheme.typography.labelSmall) }
            TextButton(onClick = viewModel::clearMessage) { Text("OK") }
        }
    }
}

/**
 * The error is plain text with no dismiss control. It stays visible for as long as state.error is
 * non-null.
 */
@Composable
private fun ErrorItem(error: String) {
    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Binds state to the own-monitor card. The card is enabled only while no action is in progress.
 */
@Composable
private fun OwnItem(viewModel: AddMonitorViewModel, state: AddMonitorUiState) {
    OwnMonitorCard(
        name = state.name,
        enabled = !state.actionInProgress,
        onNameChange = viewModel::onNameChange,
        onCreate = viewModel::createOwn,
    )
}

/**
 * Binds the UID and label fields and the add callback to the foreign-monitor card, with the same
 * in-progress lock.
 */
@Composable
private fun ForeignItem(viewModel: AddMonitorViewModel, state: AddMonitorUiState) {
    ForeignMonitorCard(
        uid = state.uid,
        label = state.label,
        enabled = !state.actionInProgress,
        onUidChange = viewModel::onUidChange,
        onLabelChange = viewModel::onLabelChange,
        onAdd = viewModel::addByUid,
    )
}

/**
 * The count comes from availableTotal, not from the size of the loaded list.
 */
@Composable
private fun AvailableTitleItem(state: AddMonitorUiState) {
    Text(
        "Доступные мониторы (${state.availableTotal})",
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Only composed when state.available is empty.
 */
@Composable
private fun AvailableEmptyItem() {
    Text(
        "Доступных мониторов нет.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Add passes monitorUid only when it is non-null, and Remove passes favoriteId only when it is
 * non-null. Otherwise the click silently does nothing.
 */
@Composable
private fun AvailableItem(monitor: AvailableMonitorDto, viewModel: AddMonitorViewModel, state: AddMonitorUiState) {
    AvailableMonitorCard(
        monitor = monitor,
        enabled = !state.actionInProgress,
        onAdd = { monitor.monitorUid?.let(viewModel::addAvailable) },
        onRemove = { monitor.favoriteId?.let(viewModel::removeFavorite) },
    )
}

/**
 * Unlike the other actions, this button is never disabled, so the user can leave while a request
 * is still running.
 */
@Composable
private fun DoneItem(onDone: () -> Unit) {
    OutlinedButton(onClick = onDone, modifier = Modifier.fillMaxWidth()) { Text("Готово") }
}

@Composable
private fun OwnNameLabel() = Text("Название монитора")

@Composable
private fun OwnCreateButtonText() = Text("Создать монитор")

@Composable
private fun ForeignUidLabel() = Text("Monitor UID")

@Composable
private fun ForeignLabelLabel() = Text("Подпись (необязательно)")

@Composable
private fun ForeignAddButtonText() = Text("Добавить по UID")

/**
 * Used only in the favorite branch of AvailableMonitorCard, next to «✓ уже у вас».
 */
@Composable
private fun RemoveButtonText() = Text("Убрать")

/**
 * Used only in the else branch, for monitors that are neither own nor already favorites.
 */
@Composable
private fun AddButtonText() = Text("Добавить")
