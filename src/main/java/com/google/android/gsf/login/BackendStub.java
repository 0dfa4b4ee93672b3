package com.google.android.gsf.login;

/**
 * Names of the account data that the sign-in screens collect for the account servers.
 */
public class BackendStub {
    public enum Key {
        FIRST_NAME("firstName"),
        LAST_NAME("lastName");

        private final String mWire;

        private Key(String wire) {
            mWire = wire;
        }

        public String getWire() {
            return mWire;
        }
    }
}
