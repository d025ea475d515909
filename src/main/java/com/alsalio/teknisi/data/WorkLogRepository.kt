/*
 * Loads today's work log and saves or submits it through the mobile API, falling back to the
 * offline queue when a save cannot go out directly. saveDraft builds a trimmed JSON payload and
 * picks its endpoint: PUT to the log's own path when it already has a positive id, or POST to the
 * collection otherwise. It then either sends the request or enqueues it with
 * OfflineQueueRepository. submit runs saveDraft first and posts the submit call only when that
 * save went out directly and produced a server id. Both return a WorkLogSaveResult holding the log
 * to show, whether it was queued, and a user message.
 */
package com.alsalio.teknisi.data

import com.alsalio.teknisi.domain.WorkLog
import com.alsalio.teknisi.domain.emptyWorkLog
import com.alsalio.teknisi.domain.toWorkLog
import java.io.IOException
import org.json.JSONObject

class WorkLogRepository(
    private val mobileApiClient: MobileApiClient,
    private val offlineQueueRepository: OfflineQueueRepository
) {
    fun today(): WorkLog {
        val response = mobileApiClient.get("/mobile/work-logs/today")
        // A response without a data object yields emptyWorkLog instead of an error.
        return response.optJSONObject("data")?.toWorkLog() ?: emptyWorkLog()
    }

    fun saveDraft(
        workLog: WorkLog,
        summary: String,
        obstacle: String,
        result: String,
        nextPlan: String
    ): WorkLogSaveResult {
        val payload = payload(workLog, summary, obstacle, result, nextPlan)
        // An id of zero or less marks a log the server has not created yet: id 42 gives PUT
        // /mobile/work-logs/42, while id 0 gives POST /mobile/work-logs.
        val path = if (workLog.id > 0) "/mobile/work-logs/${workLog.id}" else "/mobile/work-logs"
        val method = if (workLog.id > 0) "PUT" else "POST"
        // With no active cookie but a cached bootstrap, no request is attempted and the save goes
        // straight to the queue.
        if (!mobileApiClient.hasActiveCookie() && mobileApiClient.hasCachedBootstrap()) {
            return queueWorkLogSave(workLog, payload, path, method, summary, obstacle, result, nextPlan)
        }

        return try {
            val response = if (method == "PUT") mobileApiClient.put(path, payload) else mobileApiClient.post(path, payload)
            // The server's copy is used, but its result is replaced with the text as entered;
            // without a data object the entered fields are merged into the given log instead.
            val savedWorkLog = response.optJSONObject("data")?.toWorkLog()?.copy(result = result)
                ?: localWorkLog(workLog, summary, obstacle, result, nextPlan)
            WorkLogSaveResult(
                workLog = savedWorkLog,
                queued = false,
                message = response.optString("message", "Draft laporan kerja tersimpan.")
            )
        } catch (_: IOException) {
            // Only IOException falls back to the queue; any other exception from the client
            // reaches the caller.
            queueWorkLogSave(workLog, payload, path, method, summary, obstacle, result, nextPlan)
        }
    }

    fun submit(
        workLog: WorkLog,
        summary: String,
        obstacle: String,
        result: String,
        nextPlan: String
    ): WorkLogSaveResult {
        val saved = saveDraft(workLog, summary, obstacle, result, nextPlan)
        // A queued save, or one still without a positive id, cannot be submitted yet, so the save
        // result is returned unchanged.
        if (saved.queued || saved.workLog.id <= 0) return saved

        // Submission sends an empty JSON body, because the content was already stored by the
        // preceding save.
        val response = mobileApiClient.post("/mobile/work-logs/${saved.workLog.id}/submit", JSONObject())
        val submittedWorkLog = response.optJSONObject("data")?.toWorkLog()?.copy(result = result)
            ?: saved.workLog.copy(status = "submitted", statusLabel = "Terkirim")
        return WorkLogSaveResult(
            workLog = submittedWorkLog,
            queued = false,
            message = response.optString("message", "Laporan kerja terkirim.")
        )
    }

    private fun queueWorkLogSave(
        workLog: WorkLog,
        payload: JSONObject,
        path: String,
        method: String,
        summary: String,
        obstacle: String,
        result: String,
        nextPlan: String
    ): WorkLogSaveResult {
        // Queues the same path, method and payload a direct call would have used, so a later
        // replay reaches the same endpoint.
        offlineQueueRepository.enqueue(OfflineActionType.WorkLogSave, path, method, payload)

        return WorkLogSaveResult(
            workLog = localWorkLog(workLog, summary, obstacle, result, nextPlan),
            queued = true,
            message = "Laporan disimpan di perangkat dan akan dikirim saat online"
        )
    }

    /**
     * Copies the given log with the four text fields as entered (untrimmed), keeping its id, date
     * and status.
     */
    private fun localWorkLog(workLog: WorkLog, summary: String, obstacle: String, result: String, nextPlan: String): WorkLog {
        return workLog.copy(
            summary = summary,
            obstacle = obstacle,
            result = result,
            nextPlan = nextPlan
        )
    }

    private fun payload(
        workLog: WorkLog,
        summary: String,
        obstacle: String,
        result: String,
        nextPlan: String
    ): JSONObject {
        // Only the text fields are trimmed; work_date is taken unchanged from the log.
        return JSONObject()
            .put("work_date", workLog.workDate)
            .put("summary", summary.trim())
            .put("obstacle", obstacle.trim())
            .put("result", result.trim())
            .put("next_plan", nextPlan.trim())
    }
}
