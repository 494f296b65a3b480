// Stand-in for Tink's serializer index: object type and serialization type, compared by both.
package registry;

import java.util.Objects;

public final class SerializerIndex {
    public final Class<?> objectClass;
    public final Class<?> serializationClass;

    public SerializerIndex(Class<?> objectClass, Class<?> serializationClass) {
        this.objectClass = objectClass;
        this.serializationClass = serializationClass;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SerializerIndex index && objectClass.equals(index.objectClass) && serializationClass.equals(index.serializationClass);
    }

    @Override
    public int hashCode() {
        return Objects.hash(objectClass, serializationClass);
    }

    @Override
    public String toString() {
        return objectClass.getSimpleName() + " with serialization type: " + serializationClass.getSimpleName();
    }
}
