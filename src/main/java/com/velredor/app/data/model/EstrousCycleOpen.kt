/*
 * Single-field payload holding the broodmare whose estrous cycle is to be opened.
 */
package com.velredor.app.data.model

data class EstrousCycleOpen(
    val broodmare: String
)
