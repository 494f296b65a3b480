// Stand-in for the DataStore actor's completion handler: tells the callback and closes the message queue (the actor's third slot).
package persistence;

import app.security.storage.SecureStorageHelper;

import callbacks.CompletionCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.channels.SendChannel;

public final class ActorCompletionHandler implements Function1<Throwable, Unit> {
    public final CompletionCallback onComplete;
    public final SecureStorageHelper actor;

    public ActorCompletionHandler(CompletionCallback onComplete, SecureStorageHelper actor) {
        this.onComplete = onComplete;
        this.actor = actor;
    }

    @Override
    public Unit invoke(Throwable cause) {
        onComplete.onComplete(cause);
        ((SendChannel<?>) actor.third).close(cause);
        return Unit.INSTANCE;
    }
}
