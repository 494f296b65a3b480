// Stand-in for Tink's ProtoKeySerialization type.
package registry;

public final class KeySerialization {
}
