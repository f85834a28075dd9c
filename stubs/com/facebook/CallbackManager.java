// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK. No login runs in another activity here, so no
// activity result carries a login: LoginButton reports to its callback itself.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) { return false; }
            };
        }
    }
}
