package com.syvonix.lib.applet.main;

/**
 * Something that runs inside an applet and can hand out its {@link FinAppContext}.
 */
public interface FinAppContextProvider {

    FinAppContext getAppContext();
}
