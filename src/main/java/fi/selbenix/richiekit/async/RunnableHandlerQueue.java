/*
 * Wraps an Android Handler as both a RunnableQueue and its factory. The factory methods build new
 * instances bound to the calling thread's Looper or to the main Looper, and post and postDelayed
 * forward to that Handler. An instance made with the plain constructor only works as a factory;
 * posting on it throws IllegalStateException.
 */
package fi.selbenix.richiekit.async;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.richiekit.interfaces.RunnableQueue;
import fi.selbenix.richiekit.interfaces.RunnableQueueFactory;

public class RunnableHandlerQueue implements RunnableQueue, RunnableQueueFactory
{
    private Handler mHandler;

    @Override
    public RunnableQueue newQueue()
    {
        RunnableHandlerQueue queue = new RunnableHandlerQueue();
        // new Handler() binds to the calling thread's Looper, so newQueue must be called on a
        // thread that has one.
        queue.mHandler = new Handler();
        return queue;
    }

    @Override
    public RunnableQueue newMainThreadQueue()
    {
        RunnableHandlerQueue queue = new RunnableHandlerQueue();
        queue.mHandler = new Handler(Looper.getMainLooper());
        return queue;
    }

    @Override
    public void post(Runnable r)
    {
        if(mHandler == null)
        {
            throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
        }
        mHandler.post(r);
    }

    @Override
    public void postDelayed(long delayMillis, Runnable r)
    {
        if(mHandler == null)
        {
            throw new IllegalStateException("Use newQueue or newMainThreadQueue to create the queue");
        }
        mHandler.postDelayed(r, delayMillis);
    }
}
