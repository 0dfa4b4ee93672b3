/*
 * Runs submitted requests one at a time on a single background-priority thread, in the order they
 * were submitted, all against the one RequestManager given to the constructor. An attempt that
 * throws ApiException or IOException is repeated at once, and after the last allowed attempt
 * fails, that exception goes to the request's onException. An AuthFailureException first
 * invalidates both the ANDROID and ANDROID_SECURE auth tokens. The RequestManager, when present,
 * is reset after every attempt.
 */
package com.android.vending;

import android.os.Process;

import com.android.vending.api.ApiException;
import com.android.vending.api.AuthFailureException;
import com.android.vending.api.RequestManager;
import com.android.vending.util.Log;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs requests one after another on a single background thread, retrying failed ones.
 */
public class AsynchRequestRunner {

  private final Executor executor;
  /**
   * May be null, as for ServiceLocator's task runner; it is passed to doRequest as is.
   */
  private final RequestManager mRequestManager;

  public AsynchRequestRunner(RequestManager requestManager) {
    executor = Executors.newSingleThreadExecutor(new VendingThreadFactory());
    mRequestManager = requestManager;
  }
  
  public void runRequest(final ManagedAsynchRequest request) {
    executor.execute(new Runnable() {
      // Kept per submission, since each runRequest call creates its own Runnable.
      private int mNumTries = 0;
      private static final int MAX_RETRIES = 5;

      // Retries by recursion with no pause. Trace: the first failure sets mNumTries to 1, and
      // since 1 <= 5 it retries; after the sixth failure it is 6, so onException runs, making six
      // attempts at most. Runtime exceptions are not caught here, so they skip both the retry and
      // onException.
      private void runRequestRetryingFailure() {
          Exception ex;
        try {
          request.doRequest(mRequestManager);
          ex=null;
        } catch (AuthFailureException e) {
          Log.e("Got auth failure from server -> invalidating auth tokens.");
          VendingApplication vendingApplication = VendingApplication.getVendingApplication();
          vendingApplication.invalidateAuthTokenBlocking(VendingApplication.AuthService.ANDROID);
          vendingApplication.invalidateAuthTokenBlocking(VendingApplication.AuthService.ANDROID_SECURE);
          ex = e;
        } catch (ApiException e) {
          Log.e("Got ApiException from async request: " + e.getMessage());
          ex = e;
        } catch (IOException e) {
          Log.e("Got IOException from async request: " + e.getMessage());
          ex = e;
        } finally {
          // Runs after every attempt, success or not, so each attempt starts from a reset manager.
          if (mRequestManager != null) {
            mRequestManager.reset();
          }
        }
        mNumTries++;
        if (ex != null) {
          if (mNumTries <= MAX_RETRIES) {
            runRequestRetryingFailure();
          } else {
            request.onException(ex);
          }
        }
      }

      public void run() {
        runRequestRetryingFailure();
      }
    });
  }

  private static class VendingThreadFactory implements ThreadFactory {

    private static class VendingFactoryThread extends Thread {
      public VendingFactoryThread(Runnable runnable) {
        super(runnable);
      }

      @Override
      public void run() {
        // Called inside run so it applies to the new thread, because setThreadPriority without a
        // thread id acts on the calling thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
      }
    }

    public Thread newThread(Runnable runnable) {
      return new VendingFactoryThread(runnable);
    }
  }

  public static interface ManagedAsynchRequest {
    /**
    * This is what will be executed on the background thread.
    *
    * @param requestManager the runner's {@link RequestManager}, may be null
	* @throws ApiException (including {@link AuthFailureException})
    */
    public void doRequest(RequestManager requestManager) throws ApiException, IOException;

    /**
    * Called with the last exception once all retries of the request have failed.
    *
    * @param t
    */
    public void onException(Throwable t);
  }
}
