/*
 * Answers getNetworkType with a single networkType field, taken from NetworkUtils and normalized.
 */
package com.syvonix.lib.applet.api.system;

import android.content.Context;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.common.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTypeApi extends BaseApi {

    public NetworkTypeApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"getNetworkType"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        if ("getNetworkType".equals(event)) {
            String networkType = NetworkUtils.getNetworkType(getContext());
            // A null type becomes "none", and any other value is lowercased; for example, "WIFI"
            // becomes "wifi".
            networkType = (networkType == null) ? "none" : networkType.toLowerCase();
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("networkType", networkType);
                callback.onSuccess(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail();
            }
        }
    }
}
