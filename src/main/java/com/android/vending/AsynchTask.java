/*
 * Adapts a plain background task to the request runner: execute queues it on ServiceLocator's task
 * runner, and doRequest ignores the null manager and calls doTask.
 */
package com.android.vending;

import com.android.vending.api.RequestManager;

public abstract class AsynchTask implements AsynchRequestRunner.ManagedAsynchRequest {

  abstract public void onException(Throwable t);

  public abstract void doTask();

  public void execute() {
    AsynchRequestRunner runner = ServiceLocator.getAsynchTaskRunner();
    runner.runRequest(this);
  }

  public void doRequest(RequestManager requestManager){
    doTask();
  }
}
