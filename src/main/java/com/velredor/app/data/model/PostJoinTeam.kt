package com.velredor.app.data.model

/**
 * data class captures information to join an existing team
 */
data class PostJoinTeam(
    val id: String,
    val team_id: String
)
