/*
 * Holds one page of pregnancy-cycle records with paging numbers; total_count arrives as a string.
 */
package com.velredor.app.data.model

data class PregnancyCycleDocument(
	val pageno: Int?,
	val pagesize: Int?,
	val total_count: String?,
	val records: List<PregnancyCycle>
)
