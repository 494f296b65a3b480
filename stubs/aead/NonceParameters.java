// Stand-in for Tink's AesEaxParameters: key, IV and tag sizes in bytes, and the variant.
package aead;

public final class NonceParameters {
    public final int keySize;
    public final int ivSize;
    public final int tagSize;
    public final Variant variant;

    /**
     * Unlike Tink, these sizes go unchecked in this stub.
     */
    public NonceParameters(int keySize, int ivSize, int tagSize, Variant variant) {
        this.keySize = keySize;
        this.ivSize = ivSize;
        this.tagSize = tagSize;
        this.variant = variant;
    }
}
