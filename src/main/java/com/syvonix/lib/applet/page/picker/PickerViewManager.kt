/*
 * Parses a picker call's JSON, builds LinkageItem or LabeledItem trees for the wheels and opens a
 * LinkagePickerDialog or DateTimePickerDialog; answer then receives one JSON string from confirm
 * or cancel. Dates travel as yyyy-MM-dd strings through DateUtils, and times as hour and minute
 * integers compared in minutes of the day.
 */
package com.syvonix.lib.applet.page.picker

import android.app.Activity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.picker.dialog.DateTimePickerDialog
import com.syvonix.lib.applet.page.picker.dialog.LinkagePickerDialog
import com.syvonix.lib.applet.page.picker.formatter.LocalizedUnitFormatter
import com.syvonix.lib.applet.page.picker.formatter.MixedItemFormatter
import com.syvonix.lib.applet.page.picker.formatter.PlainTextFormatter
import com.syvonix.lib.applet.page.picker.model.LabeledItem
import com.syvonix.lib.applet.page.picker.model.LinkageItem
import com.syvonix.lib.applet.page.picker.util.DateUtils
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.time.YearMonth
import java.util.Date
import java.util.Locale

/**
 * A page's native pickers, shown for its picker elements' calls: "showDatePickerView" (mode "date":
 * year, month, day columns as `fields` says, within `range`; mode "time": hours and minutes),
 * "showPickerView" (one column, `array`) and "showMultiPickerView" (up to three columns, `array`
 * of arrays). The chosen value goes back as `value` (the date or time text, the index, the indices),
 * a cancel as "<event>:fail cancel".
 */
internal class PickerViewManager(private val activity: Activity) {

    fun show(event: String, params: String?, answer: (String) -> Unit) {
        // Null params count as an empty object, so every option takes its default.
        val json = JSONObject(params ?: "{}")
        val cancel = { answer(JSONObject().put("errMsg", "$event:fail cancel").toString()) }
        val ok = { value: Any -> answer(JSONObject().put("errMsg", "$event:ok").put("value", value).toString()) }
        // An unknown event opens nothing and never calls answer.
        when (event) {
            "showDatePickerView" -> if (json.optString("mode") == "time") showTime(json, cancel, ok) else showDate(json, cancel, ok)
            "showPickerView" -> {
                // A missing array gives an empty list; the chosen index is returned as a number,
                // or 0 when no position comes back.
                val items = json.optJSONArray("array").strings().map { LinkageItem(it) }
                LinkagePickerDialog(activity, items, PlainTextFormatter(), intArrayOf(json.optInt("current")), cancel) { positions, _ ->
                    ok(positions.firstOrNull() ?: 0)
                }.show()
            }
            "showMultiPickerView" -> {
                val array = json.optJSONArray("array") ?: JSONArray()
                // Only the first three arrays count; a missing inner array gives an empty column.
                val columns = (0 until minOf(array.length(), 3)).map { array.optJSONArray(it).strings() }
                // The tree is built from the last column up, and every parent shares one child
                // list: for [[a,b],[x,y],[1,2]], both a and b offer x and y, and each of those
                // offers 1 and 2.
                val leaves = columns.getOrElse(2) { emptyList() }.map { LabeledItem.LabeledSubItem.LabeledLeafItem(it) }
                val subs = columns.getOrElse(1) { emptyList() }.map { LabeledItem.LabeledSubItem(it, leaves) }
                val items = columns.getOrElse(0) { emptyList() }.map { LabeledItem(it, subs) }
                val current = json.optJSONArray("current")
                // Start positions come from current, column by column; missing entries read as 0.
                val positions = IntArray(columns.size) { current?.optInt(it) ?: 0 }
                LinkagePickerDialog(activity, items, MixedItemFormatter(), positions, cancel) { selected, _ ->
                    ok(JSONArray(selected.toList()))
                }.show()
            }
        }
    }

    private fun showDate(json: JSONObject, cancel: () -> Unit, ok: (Any) -> Unit) {
        val range = json.optJSONObject("range")
        val start = DateUtils.validOrDefault(DateUtils.padDate(range?.optString("start").orEmpty()), "1900-01-01")
        val end = DateUtils.validOrDefault(DateUtils.padDate(range?.optString("end").orEmpty()), "2100-12-31")
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // current, or today when it is invalid, is raised to start and then lowered to end, which
        // keeps it inside the range.
        val current = DateUtils.earlierDate(
            DateUtils.laterDate(DateUtils.validOrDefault(DateUtils.padDate(json.optString("current")), today), start), end
        )
        val (sy, sm, sd) = parts(start, 1, 1)
        // A missing end month becomes 12 and a missing end day 0, which the next line turns into
        // the month's length: an end of 2024-02 gives day 29.
        val (ey, em, edRaw) = parts(end, 12, 0)
        val ed = if (edRaw == 0) YearMonth.of(ey, em).lengthOfMonth() else edRaw
        val years = DateUtils.buildYearList(activity, sy, sm, sd, ey, em, ed)
        val depth = when (json.optString("fields")) {
            "year" -> 1
            "month" -> 2
            else -> 3
        }
        // A fields value of year or month cuts the tree after the first or second column.
        if (depth == 1) years.forEach { it.children.clear() }
        if (depth == 2) years.forEach { year -> year.children.forEach { it.children.clear() } }
        val (cy, cm, cd) = parts(current, 1, 1)
        // number reads a label's leading digits; a value not in the list falls back to index 0, so
        // the wheel opens on its first entry.
        val y = years.indexOfFirst { number(it.text) == cy }.coerceAtLeast(0)
        val months = years.getOrNull(y)?.children.orEmpty()
        val m = months.indexOfFirst { number(it.text) == cm }.coerceAtLeast(0)
        val d = months.getOrNull(m)?.children.orEmpty().indexOfFirst { number(it.text) == cd }.coerceAtLeast(0)
        // copyOf(depth) keeps one start position per shown column.
        LinkagePickerDialog(activity, years, LocalizedUnitFormatter(), intArrayOf(y, m, d).copyOf(depth), cancel) { _, items ->
            ok(items.mapIndexed { index, item ->
                val n = number((item as LinkageItem).text).toString()
                // The year stays as read and later parts are padded: 2024, 3, 5 gives 2024-03-05.
                if (index == 0) n else DateUtils.padSingleDigit(n)
            }.joinToString("-"))
        }.show()
    }

    private fun showTime(json: JSONObject, cancel: () -> Unit, ok: (Any) -> Unit) {
        val range = json.optJSONObject("range")
        val (sh, sm) = clock(range?.optString("start"), 0, 0)
        val (eh, em) = clock(range?.optString("end"), 23, 59)
        // current defaults to start and is clamped in minutes of the day: with a range of
        // 08:30-17:00, 07:10 is 430 minutes, below 510, so it becomes 8:30.
        val (ch, cm) = clock(json.optString("current"), sh, sm).let { c ->
            when {
                c.first * 60 + c.second < sh * 60 + sm -> sh to sm
                c.first * 60 + c.second > eh * 60 + em -> eh to em
                else -> c
            }
        }
        val hourUnit = activity.getString(R.string.fin_time_picker_hour)
        val minuteUnit = activity.getString(R.string.fin_time_picker_minute)
        // Only the first and last hours are cut to the range's minutes: 08:30-10:15 gives hour 8
        // with minutes 30-59, hour 9 with 0-59 and hour 10 with 0-15. A start after the end gives
        // no hours.
        val hours = (sh..eh).map { h ->
            LinkageItem("$h$hourUnit").apply {
                val first = if (h == sh) sm else 0
                val last = if (h == eh) em else 59
                (first..last).forEach { children.add(LinkageItem("$it$minuteUnit")) }
            }
        }
        // The start selection uses the same unpadded, unit-suffixed texts as the items, so it
        // names existing entries.
        DateTimePickerDialog(activity, hours, "$ch$hourUnit" to "$cm$minuteUnit", null, cancel) { h, m ->
            ok("${DateUtils.padSingleDigit(h)}:${DateUtils.padSingleDigit(m)}")
        }.show()
    }

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { optString(it) }

    private fun number(text: String): Int = text.takeWhile { it.isDigit() }.toIntOrNull() ?: 0

    /** A date's year, month and day; a missing month or day is [month] or [day]. */
    private fun parts(date: String, month: Int, day: Int): Triple<Int, Int, Int> {
        val p = date.split("-").map { it.toInt() }
        return Triple(p[0], p.getOrElse(1) { month }, p.getOrElse(2) { day })
    }

    /** A time's hour and minute ("HH:mm"); [hour]:[minute] when it doesn't parse. */
    private fun clock(time: String?, hour: Int, minute: Int): Pair<Int, Int> {
        // Parts that don't parse are dropped, so "8:x" has one part and falls back, while "08:05"
        // gives 8 and 5.
        val p = time.orEmpty().split(":").mapNotNull { it.trim().toIntOrNull() }
        return if (p.size == 2 && p[0] in 0..23 && p[1] in 0..59) p[0] to p[1] else hour to minute
    }
}
