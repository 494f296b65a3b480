// Stand-in for a timeout setting type.
package timeouts;

public final class TimeoutValue {
    public final int value;

    public TimeoutValue(int value) {
        this.value = value;
    }
}
