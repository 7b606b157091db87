/*
 * A request body holding only a company code, empty by default.
 */
package com.meldavan.container.bean

data class LoginRequest(val companyCode: String = "")
