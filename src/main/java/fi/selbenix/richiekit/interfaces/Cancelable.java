/*
 * An operation that can be asked to stop and reports whether it has been.
 */
package fi.selbenix.richiekit.interfaces;

public interface Cancelable
{
    void cancel();

    boolean isCanceled();
}
