/*
 * Two modes for the compose screen, held in ComposeUiState.mode.
 */
package ru.cydenix.monitor.ui.send

enum class ComposeMode { FAVORITES, MANUAL }
