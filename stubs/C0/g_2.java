// Stand-in for a clipboard request callback type of the Flutter engine's platform channel.
package C0;

public final class g_2 {
}
