// Stand-in for Flutter's MethodCallHandler.
package l2;

public interface i_2 {
    void j(k2.j_2 call, io.flutter.plugin.common.MethodChannel.Result result);
}
