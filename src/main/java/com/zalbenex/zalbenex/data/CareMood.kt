/*
 * Moods a care record can list, each with a Korean label and an emoji.
 */
package com.zalbenex.zalbenex.data

enum class CareMood(val label: String, val emoji: String) {
    GOOD("좋음", "🙂"),
    NEUTRAL("보통", "😐"),
    LOW("좋지 않음", "🙁"),
    DISTRESSED("힘들어함", "😣"),
    IRRITABLE("예민함", "😠")
}
