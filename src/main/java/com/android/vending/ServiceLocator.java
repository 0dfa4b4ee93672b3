/*
 * Keeps the app's shared services in static fields. init stores the application and builds the
 * cache manager, while the HTTP client and the two request runners are built lazily on first
 * request, under a lock on the class. The setters let other instances be put in place, but only
 * before init or after reset. The request runner wraps a RequestManager over the client and cache
 * manager; the task runner gets no RequestManager.
 */
package com.android.vending;

import android.app.Application;
import android.content.pm.PackageManager;

import com.android.vending.api.RequestManager;
import com.android.vending.cache.CacheManager;
import com.android.vending.cache.CacheManagerImpl;
import com.google.android.common.http.GoogleHttpClient;

import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Service locator for the application's shared services.
 */
public class ServiceLocator {

  private static final String PREF_DISABLE_SSL_CERT_CHECK = "vending.disable_ssl_cert_check";

  /**
   * 30 * 1000 = 30000 ms, the read timeout given to the shared client.
   */
  private static final int SOCKET_TIMEOUT_MILLIS = 30 * 1000;
  /**
   * 10000 ms, used both for opening a connection and for waiting on a pooled one.
   */
  private static final int CONNECTION_TIMEOUT_MILLIS = 10 * 1000;
  private static final int MAX_CONNECTIONS_PER_ROUTE = 3;

  private static boolean isInitialized = false;

  /**
   * Throws once init has run, so the setters work only before init or after reset.
   */
  private static void checkForInitialization() {
    if (isInitialized) {
      throw new UnsupportedOperationException("ServiceLocator already initialized.");
    }
  }

  /**
   * Builds a gzip-enabled client with the given read timeout, a 10 s connect timeout, a 10 s wait
   * for a pooled connection and at most 3 connections per route.
   */
  static GoogleHttpClient createGoogleHttpClient(Application application, int socketTimeoutMillis) {

    GoogleHttpClient googleHttpClient = new GoogleHttpClient(application,
        "Android-Market/2", true /* gzip */);

    HttpParams params = googleHttpClient.getParams();
    HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLIS);
    HttpConnectionParams.setSoTimeout(params, socketTimeoutMillis);
    ConnManagerParams.setTimeout(params, CONNECTION_TIMEOUT_MILLIS);
    ConnManagerParams.setMaxConnectionsPerRoute(
        params, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));

    return googleHttpClient;
  }

  public static PackageManager getPackageManager() {
    // sApplication is null until init runs, so calling this earlier throws NullPointerException.
    return sApplication.getPackageManager();
  }

  public static void init(VendingApplication application) {
    if (isInitialized) {
      throw new UnsupportedOperationException("ServiceLocator already initialized.");
    }

    isInitialized = true;

    sApplication = application;
    sCacheManager = new CacheManagerImpl(application);
  }

  /**
   * Leaves sApplication and sAsynchTaskRunner set, so the lazy getters later rebuild the client
   * and request runner for the same application. getCacheManager returns null until init or
   * setCacheManager runs again.
   */
  public static void reset() {
    isInitialized = false;

    sCacheManager = null;
    sAsynchRequestRunner = null;
    sGoogleHttpClient = null;
  }

  public static AsynchRequestRunner getAsynchRequestRunner() {
    // The class lock covers both the check and the build, so two threads cannot create two
    // runners. The nested getGoogleHttpClient takes the same lock, which works because Java
    // monitors are reentrant.
    synchronized (ServiceLocator.class) {
      if (sAsynchRequestRunner == null) {
        // Before init there is no application, so this returns null instead.
        if (sApplication != null) {
          sAsynchRequestRunner = new AsynchRequestRunner(
              new RequestManager(sApplication.getApiClientContext(),
                  getGoogleHttpClient(),
                  getCacheManager()));
        }
      }
      return sAsynchRequestRunner;
    }
  }

  public static void setAsynchRequestRunner(AsynchRequestRunner asynchRequestRunner) {
    checkForInitialization();
    sAsynchRequestRunner = asynchRequestRunner;
  }

  public static AsynchRequestRunner getAsynchTaskRunner() {
    synchronized (ServiceLocator.class) {
      if (sAsynchTaskRunner == null) {
        if (sApplication != null) {
          // Null manager: doRequest receives null, and the runner skips its reset.
          sAsynchTaskRunner = new AsynchRequestRunner(null);
        }
      }
      return sAsynchTaskRunner;
    }
  }

  /**
   * Not synchronized, unlike the lazy getters; it is assigned only in init, reset and
   * setCacheManager.
   */
  public static CacheManager getCacheManager() {
    return sCacheManager;
  }

  public static void setCacheManager(CacheManager cacheManager) {
    checkForInitialization();
    sCacheManager = cacheManager;
  }

  public static GoogleHttpClient getGoogleHttpClient() {
    synchronized (ServiceLocator.class) {
      if (sGoogleHttpClient == null) {
        if (sApplication != null) {
          sGoogleHttpClient = createGoogleHttpClient(sApplication, SOCKET_TIMEOUT_MILLIS);
        }
      }
      return sGoogleHttpClient;
    }
  }

  public static void setGoogleHttpClient(GoogleHttpClient googleHttpClient) {
    checkForInitialization();
    sGoogleHttpClient = googleHttpClient;
  }

  public static VendingApplication getVendingApplication() {
    return sApplication;
  }

  private static VendingApplication sApplication;
  private static CacheManager sCacheManager;
  private static AsynchRequestRunner sAsynchRequestRunner;
  private static AsynchRequestRunner sAsynchTaskRunner;
  private static GoogleHttpClient sGoogleHttpClient;
}
