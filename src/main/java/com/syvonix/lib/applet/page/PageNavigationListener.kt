package com.syvonix.lib.applet.page

interface PageNavigationListener {
    /**
     * onClose 事件监听
     *
     * @param closeType 关闭类型，如 navigateBack、navigateTo
     */
    fun onClose(closeType: String) {
        // Only these two close types map to callbacks; any other value is ignored unless onClose
        // is overridden.
        if (closeType == "navigateBack") {
            onNavigateBack()
        }
        if (closeType == "navigateTo") {
            onNavigateTo()
        }
    }

    /**
     * onOpen 事件监听
     * @param openType 事件类型
     */
    fun onOpen(openType: String) {}

    fun onNavigateTo() {}

    fun onNavigateBack() {}
}
