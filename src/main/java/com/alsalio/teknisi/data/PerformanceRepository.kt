/*
 * Loads performance data from the mobile control endpoints and maps the JSON into domain objects.
 */
package com.alsalio.teknisi.data

import com.alsalio.teknisi.domain.EmployeePerformance
import com.alsalio.teknisi.domain.PerformanceControlData
import com.alsalio.teknisi.domain.emptyPerformanceControlData
import com.alsalio.teknisi.domain.toEmployeePerformance
import com.alsalio.teknisi.domain.toEmployeePerformanceList
import com.alsalio.teknisi.domain.toPerformanceOverview
import org.json.JSONObject

class PerformanceRepository(
    private val mobileApiClient: MobileApiClient
) {
    /**
     * Makes three GET calls one after another and combines them. A missing overview object falls
     * back to the overview of the empty data. The employee and ranking lists pass the "data"
     * array, possibly null, straight to the list mapper.
     */
    fun controlData(): PerformanceControlData {
        val overviewResponse = mobileApiClient.get("/mobile/control/overview")
        val teamResponse = mobileApiClient.get("/mobile/control/team-performance")
        val rankingResponse = mobileApiClient.get("/mobile/control/performance-ranking")

        return PerformanceControlData(
            overview = overviewResponse.optJSONObject("data")
                ?.toPerformanceOverview()
                ?: emptyPerformanceControlData().overview,
            employees = teamResponse.optJSONArray("data").toEmployeePerformanceList(),
            ranking = rankingResponse.optJSONArray("data").toEmployeePerformanceList()
        )
    }

    /**
     * Never returns null: a response without a "data" object is mapped from an empty JSONObject.
     */
    fun employee(id: Long): EmployeePerformance {
        val response = mobileApiClient.get("/mobile/control/employees/$id")
        return response.optJSONObject("data")?.toEmployeePerformance()
            ?: JSONObject().toEmployeePerformance()
    }
}
