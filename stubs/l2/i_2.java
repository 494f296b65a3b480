// Stand-in for Flutter's MethodCallHandler.
package l2;

public interface i_2 {
    void j(io.flutter.plugin.common.MethodCall call, io.flutter.plugin.common.MethodChannel.Result result);
}
