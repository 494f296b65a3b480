// Stand-in for a query of Google's transport event store, selected by kind (7: the pending transport contexts).
package A1;

public final class m_2 {
    public final int kind;

    public m_2(int kind) {
        this.kind = kind;
    }
}
