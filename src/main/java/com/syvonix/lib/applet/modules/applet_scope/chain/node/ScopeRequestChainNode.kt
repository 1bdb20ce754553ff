/*
 * Shows one authorization dialog per remaining requested scope, one at a time, and stops at the
 * first denial. Every dialog callback shares one iterator over the dialog list, so each allow
 * result advances to the next dialog. When enablePreRequest is true, each dialog is first checked
 * with preRequestAuth, and a false answer ends the chain as denied. The outcome is passed to
 * callbackOrNext.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeDialogHelper
import com.syvonix.lib.applet.modules.applet_scope.AuthorizeReason
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.modules.log.FLog

/**
 * @Description : [ScopeRequestChainParam]中的RequestScopeList逐条处理
 */
class ScopeRequestChainNode : AbsScopeChainNode() {
    companion object {
        private const val TAG = "ScopeRequestChainNode"
    }

    /**
     * When false, dialogs are shown directly without the preRequestAuth check.
     */
    var enablePreRequest = true

    private fun setScopeDialogCallback(
        param: ScopeRequestChainParam,
        helper: AppletScopeDialogHelper,
        iterator: MutableIterator<AppletScopeDialogHelper>
    ) {
        helper.setRequestCallback(
            object : AppletScopeDialogHelper.RequestCallback {
                override fun onResult(allow: Boolean, reason: AuthorizeReason, scopeString: String) {
                    val requestChainResult =
                        ScopeRequestChainResult().apply {
                            this.allow = allow
                            this.reason = reason
                            this.scopeString = scopeString
                        }
                    // A denial ends the sequence, and dialogs after this one are never shown.
                    if (!allow) {
                        callbackOrNext(param, requestChainResult)
                        return
                    }

                    // 如果弹窗队列存在下一条，继续执行弹窗
                    if (iterator.hasNext()) {
                        val nextDialog = iterator.next()
                        // Re-registers the callback with the same shared iterator, replacing the
                        // one set during process.
                        setScopeDialogCallback(param, nextDialog, iterator)
                        if (!enablePreRequest) {
                            nextDialog.show()
                            return
                        }
                        param.scopeManager.preRequestAuth(arrayOf(nextDialog.scopeString)) {
                            if (it) {
                                nextDialog.show()
                            } else {
                                val result =
                                    ScopeRequestChainResult().apply {
                                        this.allow = false
                                    }
                                callbackOrNext(param, result)
                            }
                        }
                    } else {
                        // 继续执行下一个句柄
                        callbackOrNext(param, requestChainResult)
                    }
                }
            })
    }

    override fun process(param: ScopeRequestChainParam) {

        val appletActivity = FinAppEnv.getAppletActivity(param.appId)
        // Without the applet's activity no dialog can be shown, so the request is denied outright.
        if (appletActivity == null) {
            FLog.w(TAG, "getAppletActivity is null")
            callbackOrNext(param, ScopeRequestChainResult().apply {
                allow = false
            })
            return
        }
        val dialogList = arrayListOf<AppletScopeDialogHelper>()
        dialogList.addAll(param.scopeRequest.requestScopeList.map {
            AppletScopeDialogHelper(
                appletActivity,
                param.scopeManager,
                param.appId,
                it,
                null
            )
        })

        // The loop below walks dialogList directly, which leaves this iterator at the start for
        // the first next() call.
        val iterator = dialogList.iterator()
        for (dialog in dialogList) {
            setScopeDialogCallback(param, dialog, iterator)
        }

        // 弹窗取第一条显示
        val dialog = iterator.next()
        if (!enablePreRequest) {
            dialog.show()
            return
        }
        param.scopeManager.preRequestAuth(arrayOf(dialog.scopeString)) {
            if (it) {
                dialog.show()
            } else {
                val result =
                    ScopeRequestChainResult().apply {
                        this.allow = false
                    }
                callbackOrNext(param, result)
            }
        }

    }

}
