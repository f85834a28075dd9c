// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) { super(message); }
}
