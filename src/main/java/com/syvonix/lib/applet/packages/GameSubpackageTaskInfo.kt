/*
 * Holds where a game subpackage load draws from and the size of its archive. Both are var and can
 * change after construction.
 */
package com.syvonix.lib.applet.packages

/**
 * A game subpackage load as its loader started it: [from] says where the subpackage comes from
 * ([FROM_LOCAL]: the applet's files, [FROM_NETWORK]: a download, whose progress is reported) and
 * [localZipSize] the size of the archive it was unpacked from (0 when none).
 */
class GameSubpackageTaskInfo(var from: Int, var localZipSize: Long) {
    companion object {
        const val FROM_LOCAL = 1
        const val FROM_NETWORK = 2
    }
}
