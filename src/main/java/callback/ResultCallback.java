package callback;

/**
 * Receives the result of an operation.
 */
public interface ResultCallback<T> {

    void onResult(T result);
}
