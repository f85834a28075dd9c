// Stand-in for the Facebook SDK (com.facebook), which needs Facebook's servers; written for this
// project, not the SDK.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject object;
    private final FacebookRequestError error;

    GraphResponse(JSONObject object, FacebookRequestError error) {
        this.object = object;
        this.error = error;
    }

    public JSONObject getJSONObject() { return object; }

    public FacebookRequestError getError() { return error; }

    @Override
    public String toString() { return "{Response: responseCode: " + (error == null ? 200 : 400) + ", graphObject: " + object + ", error: " + error + "}"; }
}
