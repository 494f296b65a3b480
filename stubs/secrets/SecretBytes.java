// Stand-in for Tink's SecretBytes: key material.
package secrets;

import util.ByteSequence;

public final class SecretBytes {
    public final ByteSequence bytes;

    public SecretBytes(byte[] bytes) {
        this.bytes = new ByteSequence(bytes);
    }
}
