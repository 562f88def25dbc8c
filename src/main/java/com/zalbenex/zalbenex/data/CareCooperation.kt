/*
 * Defines three cooperation levels, each with a fixed Korean label string.
 */
package com.zalbenex.zalbenex.data

enum class CareCooperation(val label: String) {
    COOPERATIVE("협조적"),
    PARTIAL("부분 협조"),
    UNCOOPERATIVE("비협조적"),
}
