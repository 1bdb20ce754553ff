/*
 * Immutable value holding a close code and reason, compared, hashed and printed by both fields.
 */
package com.syvonix.lib.applet.api.websocket

/**
 * Desc: Close info
 */
class CloseInfo(val code: Int, val reason: String) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is CloseInfo) return false

    if (code != other.code) return false
    if (reason != other.reason) return false

    return true
  }

  override fun hashCode(): Int {
    // Mixes the same two fields that equals compares, so equal instances always share a hash.
    return code * 31 + reason.hashCode()
  }

  override fun toString(): String {
    return "ClosedBean(code=$code, reason=$reason)"
  }
}
