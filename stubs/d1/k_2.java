// Stand-in for a Play services task's completion listener registration: the listener and its executor.
package d1;

public final class k_2 {
    public final m_2 executor;
    public final c_2 listener;

    public k_2(m_2 executor, c_2 listener) {
        this.executor = executor;
        this.listener = listener;
    }
}
