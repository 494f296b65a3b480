// Stand-in for Tink's AEAD parameter variants (how the output is prefixed).
package aead;

public enum Variant {
    NO_PREFIX,
    LEGACY_PREFIXED,
    PREFIXED
}
