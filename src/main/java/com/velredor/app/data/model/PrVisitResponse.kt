package com.velredor.app.data.model

/**
 * Status, code and message wrap one page of pregnancy visits in document.
 */
data class PrVisitResponse(
    val status: String,
    val code: Int,
    val message: String,
    val document: PrVisitDocument?
)

data class PrVisitDocument(
    val pageno: Int?,
    val pagesize: Int?,
    val total_count: String?,
    val records: List<PrVisit>
)
