// Stand-in for Tink's ProtoParametersSerialization type.
package registry;

public final class ParametersSerialization {
}
