package unnamed;

/**
 * Where a TypeHandler's result would go.
 */
public interface ResultSink {
}
