/*
 * Describes a therapy category with nullable id, owner, name and creation fields.
 */
package com.velredor.app.data.model

data class TherapyCategory(
    val id: String?,
    val owner: String?,
    val name: String?,
    val created: String?
)
