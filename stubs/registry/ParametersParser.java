// Stand-in for Tink's parameters parser: the object identifier (type URL) it parses.
package registry;

import util.ByteSequence;

public class ParametersParser {
    public final ByteSequence objectIdentifier;

    public ParametersParser(ByteSequence objectIdentifier) {
        this.objectIdentifier = objectIdentifier;
    }
}
