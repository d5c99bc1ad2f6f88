package results;

/**
 * A failure handed to a ResultListener instead of a result.
 */
public class ResultError extends Exception {
    public ResultError(String message) {
        super(message);
    }
}
