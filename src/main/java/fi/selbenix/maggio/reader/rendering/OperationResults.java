package fi.selbenix.maggio.reader.rendering;

/**
 * What an Operation produced: a result, or the error that stopped it.
 */
public class OperationResults {
    final Object result;
    final Exception error;

    public OperationResults(Object result) {
        this.result = result;
        this.error = null;
    }

    public OperationResults(Exception error) {
        this.result = null;
        this.error = error;
    }
}
