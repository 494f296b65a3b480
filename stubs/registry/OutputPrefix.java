// Stand-in for Tink's OutputPrefixUtil: 0x01 and the 4-byte key id, 0x00 and the id for legacy keys, or nothing.
package registry;

import java.nio.ByteBuffer;

import util.ByteSequence;

public final class OutputPrefix {
    public static final ByteSequence EMPTY = new ByteSequence(new byte[0]);

    public static ByteSequence prefix(Integer id) {
        return new ByteSequence(ByteBuffer.allocate(5).put((byte) 1).putInt(id).array());
    }

    public static ByteSequence legacyPrefix(Integer id) {
        return new ByteSequence(ByteBuffer.allocate(5).put((byte) 0).putInt(id).array());
    }
}
