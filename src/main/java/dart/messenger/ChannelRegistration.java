package dart.messenger;

import channels.MessageHandler;

import tasks.TaskQueue;

/**
 * A null task queue means the messenger's platform queue is used.
 */
public final class ChannelRegistration {
    public final TaskQueue taskQueue;
    public final MessageHandler handler;

    public ChannelRegistration(MessageHandler messageHandler, TaskQueue taskQueue) {
        this.handler = messageHandler;
        this.taskQueue = taskQueue;
    }
}
