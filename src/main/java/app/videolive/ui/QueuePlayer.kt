/*
 * Decorates a media3 Player so queue navigation comes from the supplied callbacks. Next and
 * previous commands are always advertised as available, availability checks and seeks call the
 * lambdas, and every other call passes through to the wrapped player.
 */
package app.videolive.ui

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

/**
 * Wraps a player so next/previous are always reported as available and
 * are routed through the supplied queue callbacks instead of the wrapped
 * player's own playlist.
 */
class QueuePlayer(
    player: Player,
    private val queueHasNext: () -> Boolean,
    private val queueHasPrev: () -> Boolean,
    private val queueNext: () -> Unit,
    private val queuePrev: () -> Unit
) : ForwardingPlayer(player) {
    /**
     * These are added to every command set, so next and previous stay enabled even when the
     * wrapped player holds a single item.
     */
    private val queueCommands = intArrayOf(
        Player.COMMAND_SEEK_TO_NEXT,
        Player.COMMAND_SEEK_TO_PREVIOUS,
        Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
        Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM
    )

    override fun getAvailableCommands(): Player.Commands {
        val builder = super.getAvailableCommands().buildUpon()
        queueCommands.forEach { builder.add(it) }
        return builder.build()
    }

    override fun isCommandAvailable(command: Int): Boolean =
        command in queueCommands || super.isCommandAvailable(command)

    override fun hasNextMediaItem(): Boolean = queueHasNext()
    override fun hasPreviousMediaItem(): Boolean = queueHasPrev()
    override fun seekToNext() = queueNext()
    override fun seekToNextMediaItem() = queueNext()
    override fun seekToPreviousMediaItem() = queuePrev()

    // Past the first 3 seconds of a non-live item, "previous" restarts it.
    override fun seekToPrevious() {
        // Exactly 3000 ms still counts as early: at 3000 ms the queue goes back, while at 3001 ms
        // the item restarts at 0.
        if (isCurrentMediaItemLive || currentPosition <= 3000L) queuePrev()
        else seekTo(0L)
    }
}
