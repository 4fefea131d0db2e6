/*
 * Holds the single id string for a delete payload.
 */
package com.velredor.app.data.post

data class DeletePost(
    val id: String,
)
