package com.velredor.app.data.model

/**
 * data class captures information for a list of estrous cycles
 */
data class EstrousCycleDocument(
    val pageno: Int?,
    val pagesize: Int?,
    val total_count: String?,
    val records: List<EstrousCycle>
)
