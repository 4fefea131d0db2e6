package com.velredor.app.data.model

/**
 * The signed-in user as the server sends it in document; team_id is "0" or null without a team.
 */
data class User(
    val id: String?,
    var team_id: String?,
    val firstname: String?,
    val lastname: String?,
    val name: String,
    val premium_active: String?,
    val premium_purchase: String?
)
