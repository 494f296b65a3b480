// Stand-in for Flutter's MethodCallHandler.
package l2;

public interface i_2 {
    void j(k2.j_2 call, V1.i_2 result);
}
