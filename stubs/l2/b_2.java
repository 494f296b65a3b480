// Stand-in for Flutter's BasicMessageChannel.Reply.
package l2;

public interface b_2 {
    void e(Object reply);
}
