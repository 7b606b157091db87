/*
 * Same shape as LoginRequest: one company code, empty by default.
 */
package com.meldavan.container.bean

data class RegisterRequest(val companyCode: String = "")
