package android.graphics;

/** Android's Bitmap, a parcelable the host and the applet screens hand each other. */
parcelable Bitmap;
