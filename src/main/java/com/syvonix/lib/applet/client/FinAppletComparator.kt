/*
 * Orders applet records by last use, newest first.
 */
package com.syvonix.lib.applet.client

import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * Orders applet records most recently used first; records used at the same time keep their order.
 */
class FinAppletComparator : Comparator<FinApplet> {

    /**
     * Comparing o2 with o1 reverses the order: a record last used at 200 sorts before one used at
     * 100, and equal times give 0.
     */
    override fun compare(o1: FinApplet, o2: FinApplet): Int = o2.timeLastUsed.compareTo(o1.timeLastUsed)
}
