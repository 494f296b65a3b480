// Stand-in for Tink's Bytes: an immutable byte sequence.
package util;

import java.util.Arrays;

public final class ByteSequence {
    /**
     * Public and mutable here, unlike Tink's Bytes, which hides its data and copies it out.
     */
    public final byte[] array;

    public ByteSequence(byte[] bytes) {
        this.array = bytes.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteSequence sequence && Arrays.equals(array, sequence.array);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }
}
