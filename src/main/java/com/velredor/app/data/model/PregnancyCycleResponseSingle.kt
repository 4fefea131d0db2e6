/*
 * Holds one PregnancyCycle together with a status string, numeric code and message.
 */
package com.velredor.app.data.model

data class PregnancyCycleResponseSingle(val status : String, val code : Int, val message : String,
                                        val document : PregnancyCycle
)
