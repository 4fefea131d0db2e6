/*
 * One page of therapies: page number and size, total count as text, replaceable records.
 */
package com.velredor.app.data.model

data class TherapyList(
    val pageno: Int,
    val pagesize: Int,
    val total_count: String?,
    var records: List<Therapy>
)
