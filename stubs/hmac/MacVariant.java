// Stand-in for Tink's HMAC parameter variants.
package hmac;

public enum MacVariant {
    TINK,
    CRUNCHY,
    LEGACY,
    NO_PREFIX
}
