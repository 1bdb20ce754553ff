package com.syvonix.lib.applet.sdk.api.request

/**
 * Starts the applet that a scanned QR code's text names.
 */
class QrCodeFinAppletRequest(var qrCode: String) : IFinAppletRequest()
