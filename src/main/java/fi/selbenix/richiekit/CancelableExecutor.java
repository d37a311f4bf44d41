/*
 * Wraps an Executor so cancel drops new submissions and queued tasks not yet started, while
 * running tasks finish; the volatile flag is never reset.
 */
package fi.selbenix.richiekit;

import java.util.concurrent.Executor;

public class CancelableExecutor implements Executor {
  private final Executor mExecutor;
  private volatile boolean mCanceled;

  public CancelableExecutor(Executor executor) {
    mExecutor = executor;
  }

  public void cancel() {
    mCanceled = true;
  }

  @Override
  public void execute(final Runnable command) {
    if (mCanceled) {
      return;
    }

    mExecutor.execute(new Runnable() {
      @Override
      public void run() {
        if (mCanceled) {
          return;
        }

        command.run();
      }
    });
  }
}
