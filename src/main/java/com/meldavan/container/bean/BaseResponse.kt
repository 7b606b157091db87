/*
 * Holds a server answer's code, statusCode and optional payload, with data defaulting to null.
 */
package com.meldavan.container.bean

data class BaseResponse<T>(
    val code: Int = 0,
    val statusCode: Int = 0,
    val data: T? = null
)
