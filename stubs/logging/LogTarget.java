// Stand-in for a log target type.
package logging;

public interface LogTarget {
}
