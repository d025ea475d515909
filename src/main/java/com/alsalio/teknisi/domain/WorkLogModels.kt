/*
 * Builds WorkLog and WorkLogItem values from server JSON, turning missing or literal "null" text
 * into empty strings and filling default status, label and item title when keys are absent.
 * toWorkLog reads the top-level fields, derives the label through workLogStatusLabel when none is
 * given, and passes the items array to toWorkLogItems.
 */
package com.alsalio.teknisi.domain

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

fun emptyWorkLog(): WorkLog =
    WorkLog(0, "", "draft", "Draft", "", "", "", "", emptyList())

fun JSONObject.toWorkLog(): WorkLog =
    WorkLog(
        optLong("id"),
        cleanWorkLogString("work_date"),
        optString("status", "draft"),
        optString("status_label").ifBlank { workLogStatusLabel(optString("status", "draft")) },
        cleanWorkLogString("summary"),
        cleanWorkLogString("obstacle"),
        cleanWorkLogString("result"),
        cleanWorkLogString("next_plan"),
        optJSONArray("items").toWorkLogItems(),
    )

private fun JSONObject.cleanWorkLogString(key: String): String =
    cleanNullableWorkLogValue(opt(key))

/**
 * Null and the text "null" in any letter case both become an empty string; any other value keeps
 * its toString form.
 */
fun cleanNullableWorkLogValue(value: Any?): String =
    value?.toString()?.takeUnless { it.equals("null", ignoreCase = true) }.orEmpty()

fun JSONArray?.toWorkLogItems(): List<WorkLogItem> {
    val array = this ?: return emptyList()
    return buildList {
        for (index in 0 until array.length()) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            val item = array.optJSONObject(index) ?: continue
            add(
                WorkLogItem(
                    id = item.optLong("id"),
                    title = item.optString("title", "Aktivitas kerja"),
                    description = item.optString("description"),
                    status = item.optString("status", "planned"),
                    sourceType = item.optString("source_type"),
                ),
            )
        }
    }
}

/**
 * Matching ignores case, so "APPROVED" gives "Disetujui"; unknown statuses only get their first
 * letter raised, e.g. "pending" becomes "Pending".
 */
fun workLogStatusLabel(status: String): String =
    when (status.lowercase(Locale.ROOT)) {
        "draft" -> "Draft"
        "submitted" -> "Terkirim"
        "approved" -> "Disetujui"
        "revision" -> "Revisi"
        "reviewed" -> "Direview"
        else -> status.replaceFirstChar { it.uppercase(Locale.ROOT) }
    }
