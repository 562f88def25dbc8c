/*
 * Repeat choices, each paired with the Korean label shown to users.
 */
package com.zalbenex.zalbenex.data

enum class RepeatOption(val label: String) { NONE("반복 안 함"), DAILY("매일"), WEEKDAYS("평일"), WEEKLY("매주"), CUSTOM("요일 선택") }
