// Stand-in for Tink's serialization registry: serializers and parsers by index.
package registry;

import java.util.HashMap;
import java.util.Map;

public final class FormatRegistry {
    public final Map<Object, Object> serializers = new HashMap<>();
    public final Map<Object, Object> parsers = new HashMap<>();
    public final Map<Object, Object> keySerializers = new HashMap<>();
    public final Map<Object, Object> keyParsers = new HashMap<>();
}
