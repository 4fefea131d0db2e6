/*
 * Holds first name, last name, email and password for registration.
 */
package com.velredor.app.data.post

data class UserRegister(
    val firstname: String,
    val lastname: String,
    val email: String,
    val password: String
)
