// Stand-in for a configuration source type.
package provider;

public interface ConfigSource {
}
