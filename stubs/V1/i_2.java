// Stand-in for Flutter's MethodChannel.Result under the names the app's Java code calls:
// a = error, b = notImplemented, d = success.
package V1;

import io.flutter.plugin.common.MethodChannel;

public interface i_2 extends MethodChannel.Result {
    default void a(String errorCode, String errorMessage, Object errorDetails) {
        error(errorCode, errorMessage, errorDetails);
    }

    default void b() {
        notImplemented();
    }

    default void d(Object result) {
        success(result);
    }
}
