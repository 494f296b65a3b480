// Stand-in for the Flutter engine's platform message handler interface: a BinaryMessenger.
package channels;

import io.flutter.plugin.common.BinaryMessenger;

public interface PlatformMessenger extends BinaryMessenger {
}
