/*
 * Collects the scopes one call needs, plus a flag that forces the user to be asked again.
 */
package com.syvonix.lib.applet.modules.applet_scope;

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The scopes one API call needs, asked together through [AppletScopeManager.requestScope];
 * alwaysRequest asks the user again even for scopes already decided.
 */
public class ScopeRequest {

    /**
     * Keeps the order in which scopes are added. Adding the same scope twice keeps both entries.
     */
    private final List<AppletScopeBean> requestScopeList = new ArrayList<>();
    /**
     * False unless set, so scopes that are already decided are not asked again.
     */
    private boolean alwaysRequest = false;

    public List<AppletScopeBean> getRequestScopeList() {
        return requestScopeList;
    }

    public boolean getAlwaysRequest() {
        return alwaysRequest;
    }

    public void setAlwaysRequest(boolean alwaysRequest) {
        this.alwaysRequest = alwaysRequest;
    }

    public void addScope(AppletScopeBean scopeBean) {
        requestScopeList.add(scopeBean);
    }

    /** Adds the scope of that name; a name the SDK doesn't know is left out. */
    public void addScope(String scope) {
        // A name getBean does not recognise returns null and is skipped without an error.
        AppletScopeBean bean = AppletScopeBean.getBean(scope);
        if (bean != null) {
            requestScopeList.add(bean);
        }
    }
}
