/*
 * Holds parsed response cookies and headers as JSON for download results.
 */
package com.syvonix.lib.applet.api.download

import org.json.JSONArray
import org.json.JSONObject

class ResponseInfo(val cookies: JSONArray, val header: JSONObject)
