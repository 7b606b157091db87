/*
 * Joins the string forms of all arguments with no separator; a null argument appears as the text
 * null.
 */
package com.meldavan.container.util

fun stringBuild(vararg parts: Any?): String = parts.joinToString("")
