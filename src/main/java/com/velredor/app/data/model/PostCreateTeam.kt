package com.velredor.app.data.model

/**
 * data class captures information to create a new team
 */
data class PostCreateTeam(
    val user_created: String,
    val name: String
)
