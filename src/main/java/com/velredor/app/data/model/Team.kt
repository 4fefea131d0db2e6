package com.velredor.app.data.model

/**
 * A team; code is the invite code other users join it with.
 */
data class Team(
    val id: String?,
    val name: String?,
    val code: String?
)
