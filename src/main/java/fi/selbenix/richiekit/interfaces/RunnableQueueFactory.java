/*
 * Creates RunnableQueue instances, either general ones or ones for the main thread.
 */
package fi.selbenix.richiekit.interfaces;

public interface RunnableQueueFactory
{
    RunnableQueue newQueue();

    RunnableQueue newMainThreadQueue();
}
