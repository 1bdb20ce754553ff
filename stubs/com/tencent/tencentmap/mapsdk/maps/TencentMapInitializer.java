package com.tencent.tencentmap.mapsdk.maps;

/** Stand-in for the Tencent map SDK's start-up switch: the user's agreement to its privacy terms, kept as told. */
public final class TencentMapInitializer {
    private static boolean agreed;

    private TencentMapInitializer() {
    }

    /**
     * The flag is only stored here, and unlike in the SDK, no map in this stub waits on it.
     */
    public static void setAgreePrivacy(boolean agree) {
        agreed = agree;
    }

    public static boolean isAgreePrivacy() {
        return agreed;
    }
}
