/*
 * Response envelope carrying a status, a code, a message and one page of estrous cycles.
 */
package com.velredor.app.data.model

data class EstrousCycleListResponse(
    val status: String,
    val code: Int,
    val message: String,
    val document: EstrousCycleDocument
)
