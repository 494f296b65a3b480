// Stand-in for the DataStore actor's completion callback.
package callbacks;

public interface CompletionCallback {
    void onComplete(Throwable cause);
}
