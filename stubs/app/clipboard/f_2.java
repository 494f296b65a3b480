// Stand-in for a request type of the Flutter engine's platform channel.
package app.clipboard;

public final class f_2 {
}
