/*
 * Handles makePhoneCall by opening the system dialer with the number from the parameters.
 */
package com.syvonix.lib.applet.api.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONObject;

public class PhoneCallApi extends BaseApi {


    public PhoneCallApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"makePhoneCall"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String phoneNumber = param.optString("phoneNumber");
        // optString yields "" for a missing phoneNumber, so absent and empty values both end in
        // onFail.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Intent intent = new Intent();
            // ACTION_DIAL only fills in the dialer, with data such as "tel:123" for "123". The
            // user still places the call, and success is reported as soon as the activity starts.
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            getContext().startActivity(intent);
            callback.onSuccess(null);
        } else {
            callback.onFail();
        }
    }
}
