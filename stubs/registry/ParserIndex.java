// Stand-in for Tink's parser index: serialization type and object identifier, compared by both.
package registry;

import java.util.Objects;

import util.ByteSequence;

public final class ParserIndex {
    public final Class<?> serializationClass;
    public final ByteSequence identifier;

    public ParserIndex(Class<?> serializationClass, ByteSequence identifier) {
        this.serializationClass = serializationClass;
        this.identifier = identifier;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ParserIndex index && serializationClass.equals(index.serializationClass) && identifier.equals(index.identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serializationClass, identifier);
    }

    @Override
    public String toString() {
        return serializationClass.getSimpleName() + ", object identifier: " + new String(identifier.array, java.nio.charset.StandardCharsets.UTF_8);
    }
}
