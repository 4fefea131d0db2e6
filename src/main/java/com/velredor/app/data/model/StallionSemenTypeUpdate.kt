/*
 * Pairs a non-null id with a non-null semen_type value for an update.
 */
package com.velredor.app.data.model

data class StallionSemenTypeUpdate(
    val id: String,
    val semen_type: String,
)
