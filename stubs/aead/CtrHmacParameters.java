// Stand-in for Tink's AesCtrHmacAeadParameters: key sizes and variant; prefixed variants need a key id.
package aead;

public final class CtrHmacParameters {
    public final int aesKeySize;
    public final int hmacKeySize;
    public final Variant variant;

    /**
     * Unlike Tink, these sizes go unchecked in this stub.
     */
    public CtrHmacParameters(int aesKeySize, int hmacKeySize, Variant variant) {
        this.aesKeySize = aesKeySize;
        this.hmacKeySize = hmacKeySize;
        this.variant = variant;
    }

    public boolean hasIdRequirement() {
        return variant != Variant.NO_PREFIX;
    }
}
