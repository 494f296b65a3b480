// Stand-in for Google's transport context: the transport a batch of events goes to.
package w0;

public final class i_2 {
    public final String name;

    public i_2(String name) {
        this.name = name;
    }
}
