/*
 * Drops requested scopes that already have a stored authorization record and folds each recorded
 * result into param.allow. Location scopes are also dropped when the combined location status is
 * at least allow-when-using, and in that case they do not affect allow. If nothing is left, the
 * chain ends here; otherwise the request list is rewritten in place with the remaining scopes and
 * passed to the next node.
 */
package com.syvonix.lib.applet.modules.applet_scope.chain.node

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult

/**
 * @Description: 句柄用于移除当前有授权的scope
 */
class ScopeFilterChainNode : AbsScopeChainNode() {
    override fun process(param: ScopeRequestChainParam) {

        // 标记对所有scope都有效,直接执行下一个句柄
        if (param.scopeRequest.alwaysRequest) {
            nextNode?.process(param)
            return
        }

        val scopeList =
            param.scopeManager.getAppletScopeList(false)
        val combineLocationScopeStatus =
            AppletScopeBean.getCombineLocationScopeStatus(scopeList)
        // Works on a copy because the original list is cleared and refilled from it at the end;
        // clearing a shared list would lose the survivors.
        val tempRequestScopeList = param.scopeRequest.requestScopeList
            .toMutableList()
        val iterator = tempRequestScopeList.listIterator()
        while (iterator.hasNext()) {
            val requestScopeBean = iterator.next()
            val findAppScopeBean = scopeList.find { it.scope == requestScopeBean.scope }
            // Example: request [A, B], with A recorded as denied and B unrecorded. A is removed
            // and allow becomes false, so the next node gets [B] with allow already false.
            if (findAppScopeBean != null) {
                // 存在该权限记录的,移除请求
                iterator.remove()
                if (findAppScopeBean.isLocationScope() &&
                    combineLocationScopeStatus.isAtLeastAllowWhenUsing()
                ) {
                    // 定位权限已至少在使用时允许,该记录不影响结果
                    continue
                }

                // 合并已记录的授权结果
                param.allow = param.allow && findAppScopeBean.isAllow()
            } else {
                if (requestScopeBean.isLocationScope() &&
                    combineLocationScopeStatus.isAtLeastAllowWhenUsing()
                ) {
                    // 定位权限已至少在使用时允许,移除该请求
                    iterator.remove()
                    continue
                }
            }
        }

        // An empty list means every scope was resolved from records or location status, so the
        // result is reported directly and later nodes never run.
        if (tempRequestScopeList.isEmpty()) {
            val requestChainResult = ScopeRequestChainResult().apply {
                allow = param.allow
            }
            param.chainCallback?.onRequestDone(requestChainResult)
        } else {
            // 重写RequestScopeList
            param.scopeRequest.requestScopeList.clear()
            param.scopeRequest.requestScopeList.addAll(tempRequestScopeList)
            // 继续执行下一个句柄
            nextNode?.process(param)
        }
    }
}
