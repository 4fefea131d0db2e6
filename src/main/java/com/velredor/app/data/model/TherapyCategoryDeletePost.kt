/*
 * Wraps a single nullable id string and nothing else, for deletion.
 */
package com.velredor.app.data.model

data class TherapyCategoryDeletePost(
    val id: String?
)
