// Stand-in for Tink's AesCtrHmacAeadKey.
package aead;

import secrets.SecretBytes;
import util.ByteSequence;

public final class CtrHmacKey {
    public final CtrHmacParameters parameters;
    public final SecretBytes aesKey;
    public final SecretBytes hmacKey;
    public final ByteSequence outputPrefix;
    public final Integer idRequirement;

    /**
     * Unlike Tink, nothing here checks the key sizes or the id requirement against the parameters.
     */
    public CtrHmacKey(CtrHmacParameters parameters, SecretBytes aesKey, SecretBytes hmacKey, ByteSequence outputPrefix, Integer idRequirement) {
        this.parameters = parameters;
        this.aesKey = aesKey;
        this.hmacKey = hmacKey;
        this.outputPrefix = outputPrefix;
        this.idRequirement = idRequirement;
    }
}
