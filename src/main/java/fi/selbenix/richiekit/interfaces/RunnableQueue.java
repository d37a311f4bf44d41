/*
 * Accepts Runnables to run now or after a delay given in milliseconds.
 */
package fi.selbenix.richiekit.interfaces;

public interface RunnableQueue
{
    void post(Runnable r);

    void postDelayed(long delayMillis, Runnable r);
}
