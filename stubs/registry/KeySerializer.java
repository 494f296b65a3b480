// Stand-in for Tink's key serializer: the key class it serializes.
package registry;

public class KeySerializer {
    public final Class<?> keyClass;

    public KeySerializer(Class<?> keyClass) {
        this.keyClass = keyClass;
    }
}
