/*
 * Holds one scope name and the user's decision on it, and turns the name into display text.
 * nameRes maps each of ten scope names to a string resource and gives 0 for any other name.
 * getBean uses that 0 to refuse unknown names, and getScopeName and getDesc use the resource to
 * build the settings and dialog text. The status stays null until setStatus is called, so an
 * undecided bean answers false to isAllow, isAllowWhenUsing and isDisallow.
 * combineLocationScopeStatus merges the two location scopes into one effective status, and
 * getCombineLocationScopeStatus feeds it from a list.
 */
package com.syvonix.lib.applet.modules.applet_scope.bean;

import android.content.Context;

import com.syvonix.lib.applet.R;

import java.io.Serializable;
import java.util.List;

/**
 * One scope an applet can be granted ("scope.camera" and the like) with the user's decision on it,
 * as the applet's stored scope list (JSON) and the scope-change broadcast carry it.
 */
public class AppletScopeBean implements Serializable {

    /** The user's decision; ALLOW_WHEN_USING is the background-location choice "only while in use". */
    public enum Status {
        ALLOW, ALLOW_WHEN_USING, DISALLOW;

        public boolean isAtLeastAllowWhenUsing() {
            return this == ALLOW || this == ALLOW_WHEN_USING;
        }
    }

    private final String scope;
    /**
     * Null means undecided; setStatus changes it in place on the same bean.
     */
    private Status status;
    private String customDetail;

    public AppletScopeBean(String scope) {
        this.scope = scope;
    }

    /** A bean of a scope the SDK knows, undecided; null for any other name. */
    public static AppletScopeBean getBean(String scope) {
        return nameRes(scope) == 0 ? null : new AppletScopeBean(scope);
    }

    /**
     * The location status the two location scopes give together: background allowed is ALLOW;
     * background allowed while in use, or foreground allowed, is ALLOW_WHEN_USING; else DISALLOW.
     */
    public static Status combineLocationScopeStatus(AppletScopeBean userLocation, AppletScopeBean userLocationBackground) {
        // A missing background record and an undecided one (null status) both fall through as not
        // allowed.
        Status background = userLocationBackground == null ? null : userLocationBackground.status;
        if (background == Status.ALLOW) {
            return Status.ALLOW;
        }
        // The foreground scope counts only when it is fully ALLOW. For example, background
        // DISALLOW with foreground ALLOW gives ALLOW_WHEN_USING, while both missing gives
        // DISALLOW.
        if (background == Status.ALLOW_WHEN_USING || (userLocation != null && userLocation.isAllow())) {
            return Status.ALLOW_WHEN_USING;
        }
        return Status.DISALLOW;
    }

    /** [combineLocationScopeStatus] of the location records in [list] (the last of each name). */
    public static Status getCombineLocationScopeStatus(List<AppletScopeBean> list) {
        AppletScopeBean userLocation = null;
        AppletScopeBean userLocationBackground = null;
        // Later records overwrite earlier ones of the same name; an empty list leaves both null
        // and yields DISALLOW.
        for (AppletScopeBean bean : list) {
            if (bean.isLocationScope()) {
                userLocation = bean;
            } else if (bean.isLocationBackgroundScope()) {
                userLocationBackground = bean;
            }
        }
        return combineLocationScopeStatus(userLocation, userLocationBackground);
    }

    private static int nameRes(String scope) {
        // A String switch throws on null, so null is turned away first; the switch then matches
        // names exactly, case included.
        if (scope == null) return 0;
        switch (scope) {
            case "scope.userInfo": return R.string.fin_applet_scope_user_info;
            case "scope.userLocation": return R.string.fin_applet_scope_user_location;
            case "scope.userLocationBackground": return R.string.fin_applet_scope_user_location_background;
            case "scope.camera": return R.string.fin_applet_scope_camera;
            case "scope.record": return R.string.fin_applet_scope_record;
            case "scope.writePhotosAlbum": return R.string.fin_applet_scope_write_photos_album;
            case "scope.bluetooth": return R.string.fin_applet_scope_bluetooth;
            case "scope.getPhoneNumber": return R.string.fin_applet_scope_phone_number;
            case "scope.addPhoneCalendar": return R.string.fin_applet_scope_add_phone_calendar;
            case "scope.addPhoneContact": return R.string.fin_applet_scope_add_phone_contact;
            default: return 0;
        }
    }

    public String getScope() {
        return scope;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /** The dialog's detail line for a scope the SDK has no privacy text for. */
    public String getCustomDetail() {
        return customDetail;
    }

    public void setCustomDetail(String customDetail) {
        this.customDetail = customDetail;
    }

    /** The scope's name in the settings list, e.g. "摄像头". */
    public String getScopeName(Context context) {
        // Needs a name that nameRes knows, as getBean guarantees; for any other name the resource
        // id is 0, which getString can't resolve.
        return context.getString(nameRes(scope));
    }

    /** What the dialog says the applet asks for, e.g. "使用你的摄像头". */
    public String getDesc(Context context) {
        // The scope's display name is passed as the argument of the format string
        // fin_applet_scope_desc.
        return context.getString(R.string.fin_applet_scope_desc, getScopeName(context));
    }

    public boolean isAllow() {
        return status == Status.ALLOW;
    }

    public boolean isAllowWhenUsing() {
        return status == Status.ALLOW_WHEN_USING;
    }

    public boolean isDisallow() {
        return status == Status.DISALLOW;
    }

    public boolean isLocationScope() {
        return "scope.userLocation".equals(scope);
    }

    public boolean isLocationBackgroundScope() {
        return "scope.userLocationBackground".equals(scope);
    }
}
