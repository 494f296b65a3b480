/*
 * Pairs a channel's message handler with its task queue; when the queue is null, DartMessenger
 * runs messages on its platform queue.
 */
package dart.messenger;

import io.flutter.plugin.common.BinaryMessenger.BinaryMessageHandler;

import tasks.TaskQueue;

public final class ChannelRegistration {
    public final TaskQueue taskQueue;
    public final BinaryMessageHandler handler;

    public ChannelRegistration(BinaryMessageHandler handler, TaskQueue taskQueue) {
        this.handler = handler;
        this.taskQueue = taskQueue;
    }
}
