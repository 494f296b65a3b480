// Stand-in for Google's transport dropped-event reasons; the ordinal is the stored reason code.
package z0;

public enum c_2 {
    REASON_UNKNOWN,
    MESSAGE_TOO_OLD,
    CACHE_FULL,
    PAYLOAD_TOO_BIG,
    MAX_RETRIES_REACHED,
    INVALID_PAYLOAD,
    SERVER_ERROR
}
