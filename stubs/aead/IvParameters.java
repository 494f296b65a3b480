// Stand-in for Tink's AesGcmParameters: key, IV and tag sizes in bytes, and the variant.
package aead;

public final class IvParameters {
    public final int keySize;
    public final int ivSize;
    public final int tagSize;
    public final Variant variant;

    /**
     * Unlike Tink, these sizes go unchecked in this stub.
     */
    public IvParameters(int keySize, int ivSize, int tagSize, Variant variant) {
        this.keySize = keySize;
        this.ivSize = ivSize;
        this.tagSize = tagSize;
        this.variant = variant;
    }
}
