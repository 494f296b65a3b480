// Stand-in for a configuration key type.
package keys;

public final class ConfigKey {
    public final int id;

    public ConfigKey(int id) {
        this.id = id;
    }
}
