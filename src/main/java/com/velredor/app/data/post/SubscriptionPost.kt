/*
 * Pairs an id with premium subscription fields, all strings.
 */
package com.velredor.app.data.post

data class SubscriptionPost(
    val id: String,
    var premium_active: String,
    var premium_purchase: String,
    var premium_expiration: String,
    var premium_package: String,
    var puchase_platform: String
)
