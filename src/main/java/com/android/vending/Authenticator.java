/*
 * Declares one call that returns an auth token string for a given AuthService.
 */
package com.android.vending;

public interface Authenticator {
  String getAuthTokenBlocking(VendingApplication.AuthService authService);
}
