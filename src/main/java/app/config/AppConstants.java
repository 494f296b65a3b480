/*
 * Exposes a single shared ConfigKey, built with 1, as a static constant.
 */
package app.config;

import keys.ConfigKey;
import provider.ConfigSource;

public abstract class AppConstants implements ConfigSource {
    public static final ConfigKey sharedInstance = new ConfigKey(1);
}
