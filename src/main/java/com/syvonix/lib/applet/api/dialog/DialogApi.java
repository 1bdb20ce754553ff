/*
 * Implements showModal and showActionSheet by building native dialogs from the JSON parameters and
 * reporting the user's choice back through the callback. showModal configures a ModalDialog that
 * cannot be dismissed, with optional input, cancel button and button colors, and answers with
 * confirm and cancel flags. showActionSheet turns itemList into bottom-sheet menu entries keyed by
 * their array index and adds a cancel entry. It picks a dark or light theme, then reports either
 * the tapped index or a cancel failure when the sheet closes without a selection.
 */
package com.syvonix.lib.applet.api.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppContext;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.utils.ThemeModeUtil;
import com.syvonix.lib.applet.widget.ModalDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogApi extends BaseApi {

    private FinAppContext appContext;

    public DialogApi(Context context, final FinAppContext appContext) {
        super(context);
        this.appContext = appContext;
    }

    @Override
    public String[] apis() {
        return new String[]{"showModal", "showActionSheet"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        FLog.d("DialogModule", "invoke(" + event + ") param=" + param);
        if ("showModal".equals(event)) {
            showModal(param, callback);
        } else if ("showActionSheet".equals(event)) {
            showActionSheet(param, callback);
        }
    }

    private void showModal(JSONObject param, ICallback callback) {

        String title = param.optString("title");
        String content = param.optString("content");
        String placeholderText = param.optString("placeholderText");
        boolean editable = param.optBoolean("editable");
        // showCancel defaults to true, so the cancel button appears unless the caller explicitly
        // passes false. The cancel and confirm texts fall back to the localized Cancel and Confirm
        // strings when absent.
        boolean showCancel = param.optBoolean("showCancel", true);
        String cancelText = param.optString("cancelText", getContext().getString(R.string.fin_applet_cancel));
        String cancelColor = param.optString("cancelColor", "");
        String confirmText = param.optString("confirmText", getContext().getString(R.string.fin_applet_confirm));
        String confirmColor = param.optString("confirmColor", "");
        ModalDialog dialog = new ModalDialog(getContext());
        // Back press and outside touches cannot close the dialog, so the caller's result comes
        // from its buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText(title);
        dialog.setContent(content, editable, placeholderText);
        if (showCancel) {
            // Both color options default to "", and an empty value skips the setter, leaving the
            // dialog's button color untouched.
            if (!TextUtils.isEmpty(cancelColor)) {
                dialog.setCancelColor(cancelColor);
            }
            dialog.setCancelButton(cancelText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("confirm", false);
                        jsonObject.put("cancel", true);
                    } catch (JSONException ignored) {
                    }
                    callback.onSuccess(jsonObject);
                }
            });
        } else {
            dialog.hideCancelButton();
        }
        if (!TextUtils.isEmpty(confirmColor)) {
            dialog.setConfirmColor(confirmColor);
        }
        dialog.setConfirmButton(confirmText, new ModalDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String inputContent, boolean confirm) {
                // A confirm always reports confirm=true and cancel=false. content is added only
                // when the listener's flag is true, so the answer can be
                // {"confirm":true,"cancel":false} with no content key.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("confirm", true);
                    if (confirm) {
                        jsonObject.put("content", inputContent);
                    }
                    jsonObject.put("cancel", false);
                } catch (JSONException ignored) {
                }
                callback.onSuccess(jsonObject);
            }
        });
        dialog.show();
    }

    private void showActionSheet(JSONObject param, final ICallback callback) {
        final Context context = getContext();

        // 解析参数
        final List<BottomSheetMenuItem> menuItems = new ArrayList<>();
        String alertText = param.optString("alertText");
        JSONArray itemList = param.optJSONArray("itemList");

        // optString returns "" for a missing itemColor, and the isEmpty check below relies on that
        // to skip coloring.
        String itemColor = param.optString("itemColor");
        if (itemList != null) {
            int len = itemList.length();
            for (int i = 0; i < len; i++) {
                String item = itemList.optString(i);
                // Empty strings are skipped but still use up their index, so ids keep matching
                // positions in itemList and tapIndex refers to the original array.
                if (!TextUtils.isEmpty(item)) {
                    // 着色
                    SpannableString ss = new SpannableString(item);
                    if (!itemColor.isEmpty()) {
                        ForegroundColorSpan foreColor = new ForegroundColorSpan(ColorUtil.parseRGBA(itemColor, Color.BLACK));
                        // The span covers the whole label, from 0 to item.length().
                        ss.setSpan(foreColor, 0, item.length(), 0);
                    }

                    menuItems.add(new BottomSheetMenuItem(context, i, ss, null));
                }
            }
            // The cancel entry's id is the length of itemList. For example, with itemList
            // ["a","","b"] the ids are 0, 2 and cancel=3. This means it never collides with a real
            // item's id.
            menuItems.add(new BottomSheetMenuItem(context, len, context.getString(R.string.fin_applet_cancel), null));
        }
        // The list is empty only when itemList is absent, because otherwise the cancel entry was
        // added. In that case the sheet is not shown.
        if (menuItems.isEmpty()) {
            return;
        }

        int style = R.style.FinAppletTheme_BottomSheet;
        FinAppConfig.UIConfig uiConfig = appContext.getFinAppConfig().getUiConfig();
        // The dark style is used only when the host enables auto-adapt and the current theme mode
        // reads "dark". A missing UIConfig keeps the light style.
        if (uiConfig != null && uiConfig.isAutoAdaptDarkMode()) {
            boolean isDarkModeOpened = TextUtils.equals(ThemeModeUtil.getCurrentThemeMode(context), "dark");
            if (isDarkModeOpened) {
                style = R.style.FinAppletTheme_BottomSheet_Dark;
            }
        }

        BottomSheet.Builder builder = new BottomSheet.Builder(context, style).setMenuItems(menuItems).setListener(new BottomSheetListener() {
            // Set once a real item is tapped, so the dismiss that follows does not also report a
            // cancel.
            private boolean selected = false;

            @Override
            public void onSheetShown(BottomSheet bottomSheet, Object object) {
                // do nothing
            }

            @Override
            public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object object) {
                JSONObject jsonObject = new JSONObject();
                // Only a tap whose id differs from the cancel entry's id counts as a selection. The
                // cancel entry falls through, and the dismiss then reports a cancel failure.
                if (menuItem.getItemId() != itemList.length()) {
                    try {
                        jsonObject.put("tapIndex", menuItem.getItemId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    selected = true;
                    callback.onSuccess(jsonObject);
                }
            }

            @Override
            public void onSheetDismissed(BottomSheet bottomSheet, Object object, int dismissEvent) {
                // Any dismissal without a prior real selection ends the call through cancelAsFail.
                if (!selected) {
                    CallbackHandlerKt.cancelAsFail(callback);
                }
            }
        });

        if (!TextUtils.isEmpty(alertText)) {
            builder.setTitle(alertText);
        }
        builder.show();
    }
}
