/*
 * Response envelope with a status, a code and a message around a single estrous cycle record.
 */
package com.velredor.app.data.model

data class EstrousCycleResponse(
    val status: String,
    val code: Int,
    val message: String,
    val document: EstrousCycle
)
