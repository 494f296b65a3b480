// Stand-in for the JSON encoder's EncodingException: a value it cannot encode.
package E1;

public final class b_2 extends Exception {
    public b_2(String message) {
        super(message);
    }
}
