// Stand-in for Google's transport metrics uploader: i is the event store it resets.
package C0;

public final class l_2 {
    public final Object i;

    public l_2(D0.h_2 store) {
        this.i = store;
    }
}
