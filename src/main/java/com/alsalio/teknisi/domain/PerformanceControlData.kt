/*
 * Bundles a performance overview with the full employee list and a ranking list.
 */
package com.alsalio.teknisi.domain

data class PerformanceControlData(
    val overview: PerformanceOverview,
    val employees: List<EmployeePerformance>,
    val ranking: List<EmployeePerformance>,
)
