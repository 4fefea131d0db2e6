/*
 * Envelope of status, code and optional message around a TherapyList page as document.
 */
package com.velredor.app.data.model

data class TherapyResponse(
    val status: String,
    val code: Int,
    val message: String?,
    val document: TherapyList
)
