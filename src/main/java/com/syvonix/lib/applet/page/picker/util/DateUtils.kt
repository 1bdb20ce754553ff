/*
 * Date helpers for the picker: comparing and validating date strings, padding them, localizing
 * unit suffixes on labels, and building the year, month and day tree a linkage picker shows.
 * Comparison and validation try a fixed list of SimpleDateFormat patterns in a set order and
 * swallow parse failures. The tree labels are numbers followed by localized unit strings, and
 * localizeUnits later rewrites such labels for non-Chinese locales.
 */
package com.syvonix.lib.applet.page.picker.util

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.page.picker.model.LinkageItem
import com.syvonix.lib.applet.utils.AppContextUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {

    /**
     * Ordered from most to least specific, so a full date is parsed with its day instead of being
     * cut short by a shorter pattern.
     */
    private val fineToCoarseFormats = arrayListOf("yyyy-MM-dd", "yyyy-MM", "yyyy")
    /**
     * Ordered from least to most specific; validOrDefault stops at the first pattern that
     * reproduces the input exactly.
     */
    private val coarseToFineFormats = arrayListOf("yyyy", "yyyy-MM", "yyyy-MM-dd")

    /**
     * Each value keeps the first pattern that parses it, so the two values may use different
     * precisions. For example, "2023" reads as 1 Jan 2023 and "2023-01-15" as 15 Jan, so the
     * second one is returned.
     */
    fun laterDate(valueA: String, valueB: String): String {
        var resultA: Date? = null
        var resultB: Date? = null
        for (fmt in fineToCoarseFormats) {
            val format = SimpleDateFormat(fmt, Locale.CHINA)
            try {
                // The elvis keeps an earlier, more precise parse once a value has one.
                resultA = resultA ?: format.parse(valueA)
            } catch (e: Exception) {
            }
            try {
                resultB = resultB ?: format.parse(valueB)
            } catch (e: Exception) {
            }
            if (resultA != null && resultB != null) {
                break
            }
        }
        // If either value cannot be parsed by any pattern, valueA is returned unchanged.
        if (resultA != null && resultB != null) {
            // On equal dates valueB is returned.
            if (resultA <= resultB) {
                return valueB
            }
        }
        return valueA
    }


    /**
     * Mirror of laterDate: on equal dates, or when either value fails to parse, valueA is
     * returned.
     */
    fun earlierDate(valueA: String, valueB: String): String {
        var resultA: Date? = null
        var resultB: Date? = null
        for (fmt in fineToCoarseFormats) {
            val format = SimpleDateFormat(fmt, Locale.CHINA)
            try {
                resultA = resultA ?: format.parse(valueA)
            } catch (e: Exception) {
            }
            try {
                resultB = resultB ?: format.parse(valueB)
            } catch (e: Exception) {
            }
            if (resultA != null && resultB != null) {
                break
            }
        }
        if (resultA != null && resultB != null) {
            if (resultA > resultB) {
                return valueB
            }
        }
        return valueA
    }

    /**
     * A value is accepted only if parsing and formatting it gives back the same text. "2023-5-1"
     * formats as "2023", "2023-05" and "2023-05-01" and matches none of them. A lenient rollover
     * such as "2023-13-01" becomes "2024-01-01" and is also rejected, so defValue is returned in
     * both cases.
     */
    fun validOrDefault(value: String, defValue: String): String {
        for (fmt in coarseToFineFormats) {
            val format = SimpleDateFormat(fmt, Locale.CHINA)
            try {
                val date = format.parse(value)
                if (date != null && format.format(date) == value) {
                    return value
                }
            } catch (e: Exception) {
            }
        }
        return defValue
    }

    // For non-Chinese locales, drops the Chinese year/day suffixes and maps month labels to localized names
    fun localizeUnits(value: String): String {
        var result = value
        // With no locale configured, Chinese is assumed and the value is returned as is. Equality
        // is exact, so other Chinese variants such as Locale.TRADITIONAL_CHINESE are still
        // rewritten.
        val currentLocale = FinAppEnv.finAppConfig.locale ?: Locale.CHINESE
        if (currentLocale != Locale.CHINESE && currentLocale != Locale.CHINA) {
            // Only the first matching unit is handled; removeSuffix strips the year character only
            // when it is trailing.
            if (result.contains("年")) {
                result = result.removeSuffix("年")
            } else if (result.contains("月")) {
                // Only the exact labels "1月" to "12月" are mapped; without an app context the bare
                // number is used, and any other text stays unchanged.
                result = when (result) {
                    "1月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_1) }
                        ?: "1"
                    "2月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_2) }
                        ?: "2"
                    "3月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_3) }
                        ?: "3"
                    "4月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_4) }
                        ?: "4"
                    "5月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_5) }
                        ?: "5"
                    "6月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_6) }
                        ?: "6"
                    "7月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_7) }
                        ?: "7"
                    "8月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_8) }
                        ?: "8"
                    "9月" -> AppContextUtils.getAppContext()?.run { getLocalResString(R.string.fin_time_picker_month_9) }
                        ?: "9"
                    "10月" -> AppContextUtils.getAppContext()
                        ?.run { getLocalResString(R.string.fin_time_picker_month_10) }
                        ?: "10"
                    "11月" -> AppContextUtils.getAppContext()
                        ?.run { getLocalResString(R.string.fin_time_picker_month_11) }
                        ?: "11"
                    "12月" -> AppContextUtils.getAppContext()
                        ?.run { getLocalResString(R.string.fin_time_picker_month_12) }
                        ?: "12"
                    else -> result
                }
            } else if (result.contains("日")) {
                result = result.removeSuffix("日")
            }
        }
        return result
    }

    /**
     * "2023-5-1" becomes "2023-05-01"; input without exactly three dash-separated parts is
     * returned unchanged, and the year part is never padded.
     */
    fun padDate(date: String): String {
        val splits = date.split("-")
        if (splits.size != 3) {
            return date
        }
        return "${splits[0]}-${splits[1].padStart(2, '0')}-${splits[2].padStart(2, '0')}"
    }

    /**
     * "7" becomes "07"; empty strings and strings of two or more characters are returned
     * unchanged.
     */
    fun padSingleDigit(hmOrMs: String): String {
        return if (hmOrMs.length == 1) "0$hmOrMs" else hmOrMs
    }

    // Builds the year -> month -> day tree limited to the given start and end dates
    fun buildYearList(
        context: Context,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int
    ): List<LinkageItem> {
        // For start 2023-11-20 and end 2024-02-10, 2023 gets months 11 and 12 (days 20 to 30, then
        // 1 to 31), and 2024 gets months 1 and 2 (days 1 to 31, then 1 to 10).
        val yearList = ArrayList<LinkageItem>()

        // If startYear is greater than endYear the range is empty and an empty list is returned.
        for (year in startYear..endYear) {
            val yearItem = LinkageItem("${year}${context.getString(R.string.fin_time_picker_year)}")

            val realEndMonth: Int
            if (year == startYear) {
                // A range within a single year stops at endMonth; otherwise the start year runs
                // through December.
                realEndMonth = if (startYear == endYear) {
                    endMonth
                } else {
                    12
                }
                for (month in startMonth..realEndMonth) {
                    val monthItem =
                        LinkageItem("${month}${context.getString(R.string.fin_time_picker_month)}")

                    val realEndDay: Int
                    // The start month begins at startDay, and it also ends at endDay when the
                    // range lies within one month; if startDay is greater than that end, the month
                    // gets no days.
                    if (year == startYear && month == startMonth) {
                        realEndDay = if (year == endYear && month == endMonth) endDay else daysInMonth(year, month)
                        for (day in startDay..realEndDay) {
                            val dayItem =
                                LinkageItem("${day}${context.getString(R.string.fin_time_picker_day)}")
                            monthItem.children.add(dayItem)
                        }
                    } else if (year == endYear && month == endMonth) {
                        realEndDay = endDay
                        for (day in 1..realEndDay) {
                            val dayItem =
                                LinkageItem("${day}${context.getString(R.string.fin_time_picker_day)}")
                            monthItem.children.add(dayItem)
                        }
                    } else {
                        realEndDay = daysInMonth(year, month)
                        for (day in 1..realEndDay) {
                            val dayItem =
                                LinkageItem("${day}${context.getString(R.string.fin_time_picker_day)}")
                            monthItem.children.add(dayItem)
                        }
                    }
                    yearItem.children.add(monthItem)
                }
            } else if (year == endYear) {
                realEndMonth = endMonth
                for (month in 1..realEndMonth) {
                    val monthItem =
                        LinkageItem("${month}${context.getString(R.string.fin_time_picker_month)}")

                    val realEndDay: Int
                    if (year == endYear && month == endMonth) {
                        realEndDay = endDay
                        for (day in 1..realEndDay) {
                            val dayItem =
                                LinkageItem("${day}${context.getString(R.string.fin_time_picker_day)}")
                            monthItem.children.add(dayItem)
                        }
                    } else {
                        realEndDay = daysInMonth(year, month)
                        for (day in 1..realEndDay) {
                            val dayItem =
                                LinkageItem("${day}${context.getString(R.string.fin_time_picker_day)}")
                            monthItem.children.add(dayItem)
                        }
                    }
                    yearItem.children.add(monthItem)
                }
            } else {
                // Years strictly between the start and end years get every month with its full day
                // count.
                realEndMonth = 12
                for (month in 1..realEndMonth) {
                    val monthItem =
                        LinkageItem("${month}${context.getString(R.string.fin_time_picker_month)}")

                    val realEndDay = daysInMonth(year, month)
                    for (day in 1..realEndDay) {
                        val dayItem =
                            LinkageItem("${day}${context.getString(R.string.fin_time_picker_day)}")
                        monthItem.children.add(dayItem)
                    }
                    yearItem.children.add(monthItem)
                }
            }
            yearList.add(yearItem)
        }
        return yearList
    }

    private fun daysInMonth(year: Int, month: Int): Int {
        return when (month) {
            1, 3, 5, 7, 8, 10, 12 -> 31
            4, 6, 9, 11 -> 30
            2 -> {
                // && binds tighter than ||, so this is the Gregorian rule: 2000 and 2024 give 29,
                // 1900 and 2023 give 28.
                if (((year % 400) == 0) || ((year % 100) != 0) && ((year % 4) == 0)) {
                    29
                } else {
                    28
                }
            }
            else -> 0
        }
    }

}
