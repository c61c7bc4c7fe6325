/*
 * Holds the player screen's state as Compose snapshot state, so readers recompose on change.
 */
package app.videolive.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.videolive.model.Item

/**
 * Player screen state, kept as plain Compose MutableStates so
 * UI reads recompose automatically.
 */
class PlayerUiState {
    /**
     * Readers are notified only when a new list is assigned, so replace the queue rather than
     * changing it in place.
     */
    var queue: List<Item> by mutableStateOf(emptyList())
    var version by mutableIntStateOf(0)
    var index by mutableIntStateOf(0)
    var fullscreen by mutableStateOf(false)
    var playing by mutableStateOf(false)
    var controls by mutableStateOf(false)
}
