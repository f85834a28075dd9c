// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK. GET requests are answered from stubs/com/facebook/profile.json (on the
// class path as com/facebook/profile.json), which maps a graph path ("me") to its JSON answer;
// "me" also holds the "permissions" the stand-in login grants. Edit the file to change what a run
// sees. A DELETE answers {"success": true}.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final String graphPath;
    private final HttpMethod method;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters;
        this.method = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) { this.parameters = parameters; }

    /** Answers on the main thread, as the SDK does. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response;
                try {
                    JSONObject answer = method == HttpMethod.DELETE ? new JSONObject().put("success", true)
                        : readProfile().optJSONObject(graphPath);
                    String fields = parameters == null ? null : parameters.getString("fields");
                    if (answer != null && fields != null) {
                        // only the asked fields: "picture.type(large)" asks for "picture"
                        JSONObject asked = new JSONObject();
                        for (String field : fields.split(",")) {
                            String key = field.trim().split("[.{]")[0];
                            if (answer.has(key)) asked.put(key, answer.get(key));
                        }
                        answer = asked;
                    }
                    response = answer != null ? new GraphResponse(answer, null)
                        : new GraphResponse(null, new FacebookRequestError(803, "no answer for " + graphPath + " in profile.json"));
                } catch (Exception e) {
                    response = new GraphResponse(null, new FacebookRequestError(-1, e.toString()));
                }
                if (callback != null) callback.onCompleted(response);
            }
        });
    }

    private static JSONObject readProfile() throws Exception {
        InputStream in = GraphRequest.class.getResourceAsStream("profile.json");
        if (in == null) throw new FacebookException("com/facebook/profile.json is not on the class path");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            in.close();
        }
    }
}
