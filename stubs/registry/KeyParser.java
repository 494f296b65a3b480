// Stand-in for Tink's key parser: the object identifier (type URL) it parses.
package registry;

import util.ByteSequence;

public class KeyParser {
    public final ByteSequence objectIdentifier;

    public KeyParser(ByteSequence objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }
}
