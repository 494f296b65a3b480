// Stand-in for the Flutter engine's key event callback: whether the framework handled the event.
package N0;

public interface F_2 {
    void a(boolean handled);
}
