/*
 * Shows one toast or loading overlay over the page, fed either by typed calls or by JSON strings
 * with title, icon, image, duration and mask keys. Every show path funnels into the private
 * six-argument show, which cancels any pending auto-hide, sizes the text width, picks the icon or
 * image, blocks touches when asked, schedules hiding and makes the view visible. Hiding goes
 * through hide or hideWithoutConflict, and both cancel the pending runnable. Because show always
 * clears callbacks before posting, a single Handler and Runnable leave at most one auto-hide timer
 * pending.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.main.FinAppContextProvider;
import com.syvonix.lib.applet.modules.ext.BitmapKt;
import com.syvonix.lib.applet.modules.ext.DensityKt;
import com.syvonix.lib.applet.modules.log.FLog;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class ToastView extends FrameLayout {


    private static final String TAG = "ToastView";

    public ToastView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public ToastView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ToastView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private TextView mText;
    private ImageView mImage;
    private ProgressBar mLoading;
    private LinearLayout mLayout;
    private Handler mHandler;

    /**
     * The view starts hidden, and the no-argument Handler binds to the constructing thread's
     * looper, so the auto-hide runnable runs on that thread.
     */
    private void init(@NonNull Context context) {
        setVisibility(GONE);
        inflate(context, R.layout.fin_applet_toast_view, this);
        mLayout = findViewById(R.id.toast_layout);
        mImage = findViewById(R.id.toast_image);
        mLoading = findViewById(R.id.toast_loading);
        mText = findViewById(R.id.toast_text);
        mHandler = new Handler();
    }

    /**
     * Auto-hide task, posted by show with the requested duration and removed by clearCallbacks.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    @Override
    public void onDetachedFromWindow() {
        // Dropping the pending hide first stops it from firing after the view has left the window.
        clearCallbacks();
        super.onDetachedFromWindow();
    }

    public void clearCallbacks() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }

    /**
     * With an icon or image, the text gets 12dp top and 8dp bottom margins and the box is at least
     * 120dp tall. Text-only toasts use 14dp top and bottom margins and no minimum height, so the
     * box hugs the text.
     */
    private void changeLayout(boolean selfHasImage) {
        LinearLayout.LayoutParams lp =
                (LinearLayout.LayoutParams) mText.getLayoutParams();
        if (selfHasImage) {
            lp.topMargin = DensityKt.dip(ToastView.this, 12);
            lp.bottomMargin = DensityKt.dip(ToastView.this, 8);
            lp.leftMargin = DensityKt.dip(ToastView.this, 12);
            lp.rightMargin = DensityKt.dip(ToastView.this, 12);
            mLayout.setMinimumHeight(DensityKt.dip(ToastView.this, 120));
        } else {
            lp.topMargin = DensityKt.dip(ToastView.this, 14);
            lp.bottomMargin = DensityKt.dip(ToastView.this, 14);
            lp.leftMargin = DensityKt.dip(ToastView.this, 12);
            lp.rightMargin = DensityKt.dip(ToastView.this, 12);
            mLayout.setMinimumHeight(0);
        }
    }

    /**
     * An unknown name matches no branch and leaves visibility and margins as they were, so callers
     * check isIcon or pass a known keyword.
     */
    private void setIcon(@NonNull String icon) {
        if ("success".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_toast_success);
            changeLayout(true);
        } else if ("error".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(VISIBLE);
            mImage.setImageResource(R.drawable.fin_applet_public_toast_error);
            changeLayout(true);
        } else if ("loading".equals(icon)) {
            mLoading.setVisibility(VISIBLE);
            mImage.setVisibility(GONE);
            changeLayout(true);
        } else if ("none".equals(icon)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(GONE);
            changeLayout(false);
        }
    }

    private boolean isIcon(@NonNull String value) {
        return Arrays.asList(new String[]{"success", "error", "loading", "none"}).contains(value);
    }

    /**
     * Resolution order: an empty image hides both indicators, a keyword is drawn as a built-in
     * icon, and anything else is read as a file path. If that file decodes to null, the icon
     * keyword is used, and a non-keyword icon falls back to success. For example, a missing
     * "/x.png" with icon "cat" shows the success tick.
     */
    private void setImage(@NonNull String image, @Nullable String icon) {
        if (TextUtils.isEmpty(image)) {
            mLoading.setVisibility(GONE);
            mImage.setVisibility(GONE);
            changeLayout(false);
        } else if (isIcon(image)) {
            setIcon(image);
        } else {
            mLoading.setVisibility(GONE);
            Bitmap bitmap = BitmapKt.decodeFile(new File(image), null);
            if (bitmap == null) {
                if (TextUtils.isEmpty(icon)) {
                    mImage.setVisibility(GONE);
                    changeLayout(false);
                } else if (isIcon(icon)) {
                    setIcon(icon);
                } else {
                    setIcon("success");
                }
            } else {
                mImage.setVisibility(VISIBLE);
                mImage.setImageBitmap(bitmap);
                changeLayout(true);
            }
        }
    }

    private void setMask(boolean mask) {
        if (mask) {
            // A listener that returns true consumes every touch on this view, so while the mask is
            // on, touches do not reach the views beneath it.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    public boolean isLoading() {
        // The spinner's visibility is the only record of whether a loading toast is showing.
        return mLoading.getVisibility() == VISIBLE;
    }

    /**
     * hideLoading closes only a loading toast and hideToast closes only a non-loading one. A
     * mismatched request does nothing and leaves any timer running.
     */
    public void hideWithoutConflict(boolean callbackHideLoading) {
        if (callbackHideLoading && isLoading()) {
            setVisibility(GONE);
            clearCallbacks();
        } else if (!callbackHideLoading && !isLoading()) {
            setVisibility(GONE);
            clearCallbacks();
        }
    }

    public void hide() {
        setVisibility(GONE);
        clearCallbacks();
    }

    public void showLoading(@NonNull String title, boolean hasMask) {
        show(true, title, null, null, null, hasMask);
    }

    public void showToast(@NonNull String title, @Nullable String icon, @Nullable String image,
                          @Nullable Long duration, boolean hasMask) {
        show(false, title, icon, image, duration, hasMask);
    }

    public void showForever(String title, @Nullable String icon) {
        // The empty image sends the icon straight through setImage, and -1 schedules no timer, so
        // the toast stays until it is hidden.
        show(false, title, icon, "", -1L, false);
    }

    private void show(boolean mockLoading, String title, String icon, String image, Long duration, boolean hasMask) {
        clearCallbacks(); //清除CallBacks
        // TextView.setMaxEms multiplies by the line height, so dividing the target by
        // line-height-per-glyph makes the limit count real glyphs. For example, a 20px line and a
        // 16px glyph give 1.25, and 12 / 1.25 = 9.6, which rounds up to 10 ems, or 200px, about 12
        // glyphs.
        double lineHeight = mText.getLineHeight();
        double measureText = mText.getPaint().measureText("测");
        double lineEmNums = lineHeight / measureText;
        BigDecimal bigDecimal;
        // Text-only means not loading and with both icon and image empty or "none". Such toasts
        // allow 12 glyphs per line, while those with an icon or image allow 8.
        if (!mockLoading && ((TextUtils.isEmpty(icon) || icon.equals("none"))
                && (TextUtils.isEmpty(image) || image.equals("none")))) {
            bigDecimal = BigDecimal.valueOf(12.0d / lineEmNums);
        } else {
            bigDecimal = BigDecimal.valueOf(8.0d / lineEmNums);
        }
        // Rounding up keeps at least the target number of glyphs per line.
        mText.setMaxEms(bigDecimal.setScale(0, RoundingMode.UP).intValue());
        mText.setText(title);
        setMask(hasMask);
        if (mockLoading) {
            setImage("loading", null);
        } else {
            // A non-empty image wins and the icon becomes its fallback. Otherwise the icon string
            // itself is resolved through setImage.
            if (!TextUtils.isEmpty(image)) {
                setImage(image, icon);
            } else {
                setImage(icon, null);
            }
            // A null or negative duration posts nothing, so the toast stays visible. Loading
            // toasts never get a timer.
            if (duration != null) {
                long actualDuration = duration;
                if (actualDuration >= 0) {
                    mHandler.postDelayed(mRunnable, actualDuration);
                }
            }
        }
        setVisibility(VISIBLE);
    }

    public void hide(String event, String paramsString) {
        // Hiding is unconditional when the event or params are null, when noConflict is false or
        // absent, or when the JSON fails to parse. With noConflict set, an event other than
        // hideLoading or hideToast hides nothing.
        if (paramsString != null && event != null) {
            try {
                JSONObject params = new JSONObject(paramsString);
                if (params.optBoolean("noConflict")) {
                    if (TextUtils.equals(event, "hideLoading")) {
                        hideWithoutConflict(true);
                    } else if (TextUtils.equals(event, "hideToast")) {
                        hideWithoutConflict(false);
                    }
                } else {
                    hide();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                hide();
            }
        } else {
            hide();
        }
    }

    public void show(boolean loading, String showContent) {
        clearCallbacks();
        String title = null;
        String icon = null;
        String image = null;
        long duration = 1500;
        boolean mask = false;
        try {
            // Missing keys give an empty title, icon and image, 1500 ms and no mask. If parsing
            // fails, title, icon and image stay null while the duration and mask defaults remain.
            JSONObject json = new JSONObject(showContent);
            title = json.optString("title");
            icon = json.optString("icon");
            image = json.optString("image");
            duration = json.optLong("duration", 1500);
            mask = json.optBoolean("mask", false);
        } catch (Exception e) {
            FLog.e(TAG, e.getMessage());
        }
        Context context = getContext();
        @Nullable String localImage = image;
        // In an applet context, a non-empty image is mapped to an absolute local path through the
        // app config before it is decoded. Otherwise it is used as given.
        if (image != null && !image.isEmpty() && context instanceof FinAppContextProvider) {
            localImage = ((FinAppContextProvider) context).getAppContext().getAppConfig().getLocalFileAbsolutePath(getContext(), image);
        }
        show(loading, title, icon, localImage, duration, mask);
    }
}
