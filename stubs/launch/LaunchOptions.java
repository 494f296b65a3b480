// Stand-in for a launch options type.
package launch;

public final class LaunchOptions {
}
