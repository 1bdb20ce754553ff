/*
 * Singleton supplier that returns the SDK core manager from SdkManagers on each call.
 */
package com.syvonix.lib.applet.sdkcore

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager
import com.syvonix.lib.applet.utils.SdkManagers

internal object CoreManagerProvider : () -> FinClipSDKCoreManager {
    override fun invoke(): FinClipSDKCoreManager = SdkManagers.sdkCoreManager()
}
