// Stand-in for the DataStore actor's message consumer.
package persistence;

public interface MessageConsumer {
    void consume(Object message);
}
