// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK. No real login: a click logs in the "me" of stubs/com/facebook/profile.json
// with those of the asked read permissions that it lists as granted, and reports the result to
// the registered callback.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) { this(context, null); }

    public LoginButton(Context context, AttributeSet attrs) { this(context, attrs, android.R.attr.buttonStyle); }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The label is fixed here, while the SDK's button switches to a log-out label whenever a
        // token is current, and a click on it then logs out.
        setText("Log in with Facebook");
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) { logIn(); }
        });
    }

    public void setReadPermissions(List<String> permissions) { readPermissions = new ArrayList<String>(permissions); }

    /**
     * The callbackManager argument is ignored: the SDK hands the login result back through it from
     * onActivityResult, while this stub calls the callback directly from logIn.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) { this.callback = callback; }

    private void logIn() {
        if (callback == null) return;
        GraphRequest request = GraphRequest.newMeRequest(null, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject me, GraphResponse response) {
                try {
                    if (me == null) throw new FacebookException(String.valueOf(response.getError()));
                    Set<String> permissions = new HashSet<String>();
                    JSONArray listed = me.getJSONObject("permissions").getJSONArray("data");
                    for (int i = 0; i < listed.length(); i++) {
                        String name = listed.getJSONObject(i).getString("permission");
                        boolean asked = readPermissions.contains(name) || "public_profile".equals(name);
                        if (asked && "granted".equals(listed.getJSONObject(i).getString("status"))) permissions.add(name);
                    }
                    AccessToken token = new AccessToken(permissions);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } catch (Exception e) {
                    callback.onError(e instanceof FacebookException ? (FacebookException) e : new FacebookException(e.toString()));
                }
            }
        });
        Bundle fields = new Bundle();
        fields.putString("fields", "id,permissions");
        request.setParameters(fields);
        request.executeAsync();
    }
}
