package app.settings;

import timeouts.TimeoutValue;

/**
 * Exposes one static default TimeoutValue, built with 19, for shared use.
 */
public abstract class SettingsConstants {
    public static final TimeoutValue defaultTimeout = new TimeoutValue(19);
}
