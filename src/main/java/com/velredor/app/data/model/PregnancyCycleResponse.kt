/*
 * Top-level reply that wraps status, code and message around one page of pregnancy-cycle records.
 */
package com.velredor.app.data.model

data class PregnancyCycleResponse(
	val status: String,
	val code: Int,
	val message: String,
	val document: PregnancyCycleDocument
)
