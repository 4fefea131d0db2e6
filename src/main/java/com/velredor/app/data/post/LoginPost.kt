/*
 * Bundles email and password with an api_key value.
 */
package com.velredor.app.data.post

data class LoginPost(
    val email: String,
    val password: String,
    val api_key: String = "API_KEY_PLACEHOLDER"
)
