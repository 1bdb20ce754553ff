package com.amap.api.services.help;

/** Stand-in for the AMap search SDK's input tips; only its listener is set (and cleared) by the callers. */
public class Inputtips {
    /** Told the tips for an input. */
    public interface InputtipsListener {
        void onGetInputtips(java.util.List<Object> tips, int resultCode);
    }

    /**
     * Never called here, unlike in the AMap SDK.
     */
    private InputtipsListener listener;

    public void setInputtipsListener(InputtipsListener l) {
        listener = l;
    }
}
