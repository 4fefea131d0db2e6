/*
 * Pairs a status, numeric code and optional message with one non-null TherapyCategory.
 */
package com.velredor.app.data.model

data class TherapyCategorySingleResponse(
    val status: String,
    val code: Int,
    val message: String?,
    val document: TherapyCategory
)
