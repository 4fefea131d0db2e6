package com.velredor.app.data.model

/**
 * Envelope of a write; document carries the new record's id, or null.
 */
data class PostResponse(
    val status: String,
    val code: Int,
    val message: String,
    val document: String
)
