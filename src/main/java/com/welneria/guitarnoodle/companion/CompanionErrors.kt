/*
 * Builds the AppError values shown when talking to the laptop companion fails. Each pairs a fixed
 * NET code with a message and a fix. Cases with fixed text are shared values; the others are
 * functions that take their text from the caller.
 */
package com.welneria.guitarnoodle.companion

import com.welneria.guitarnoodle.health.AppError

object CompanionErrors {
    /**
     * The caller's detail appears in parentheses inside the message, while the fix text never
     * changes.
     */
    fun offline(detail: String) = AppError(
        "NET-001", "The laptop companion can't be reached ($detail).",
        "Check the laptop is on with the companion running, and that Tailscale is connected on both. Everything else in the app still works.",
    )
    val WRONG_TOKEN = AppError(
        "NET-002", "The laptop didn't accept the token.",
        "Copy the token the companion printed when it started into Me > Laptop companion.",
    )
    /**
     * NET-003 to NET-005 take both message and fix from the caller, so only the code is fixed
     * here.
     */
    fun notInstalled(msg: String, fix: String) = AppError("NET-003", msg, fix)
    fun unavailable(msg: String, fix: String) = AppError("NET-004", msg, fix)
    fun refused(msg: String, fix: String) = AppError("NET-005", msg, fix)
    val UNREADABLE = AppError(
        "NET-006", "The laptop sent a reply the app couldn't read.",
        "Update the companion on the laptop (git pull in the guitar-noodle folder), then try again.",
    )
    val NOT_SET_UP = AppError(
        "NET-007", "The laptop companion isn't set up yet.",
        "Open Me > Laptop companion and enter the address and token.",
    )
    val BAD_URL = AppError(
        "NET-008", "That address doesn't look right.",
        "Use the address the companion printed, like http://100.64.1.2:8765",
    )
}
