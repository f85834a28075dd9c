// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK. The token of the stand-in login (login/widget/LoginButton).
package com.facebook;

import java.util.Collections;
import java.util.Set;

public final class AccessToken {

    private static AccessToken current;
    private final Set<String> permissions;

    public AccessToken(Set<String> permissions) { this.permissions = Collections.unmodifiableSet(permissions); }

    public static AccessToken getCurrentAccessToken() { return current; }

    public static void setCurrentAccessToken(AccessToken token) { current = token; }

    public Set<String> getPermissions() { return permissions; }
}
