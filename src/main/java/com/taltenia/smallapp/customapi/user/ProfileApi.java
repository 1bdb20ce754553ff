/*
 * Answers "getUserProfile" at once with a fixed nickName, without contacting WeChat. Calls under
 * any other name get no reply.
 */
package com.taltenia.smallapp.customapi.user;

import com.syvonix.lib.applet.api.AbsApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileApi extends AbsApi {
    private static final String API_NAME_GET_USER_PROFILE = "getUserProfile";

    @Override
    public String[] apis() {
        return new String[] {API_NAME_GET_USER_PROFILE};
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        if (api.equals(API_NAME_GET_USER_PROFILE)) {
            JSONObject result = new JSONObject();
            try {
                result.put("nickName", "张三");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // onSuccess runs even if put failed, and in that case replies with an empty object.
            callback.onSuccess(result);
        }
    }

}
