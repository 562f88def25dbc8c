/*
 * Fixed set of problems a care record can list, each paired with a Korean label string.
 */
package com.zalbenex.zalbenex.data

enum class CareIssue(val label: String) {
    DENTURE_DISCOMFORT("틀니 불편"),
    REFUSAL("관리 거부"),
    NONE("특이사항 없음"),
    ORAL_DISCOMFORT("구강 불편·통증"),
    BLEEDING("출혈 보임"),
    MOUTH_SORE("입안 상처 보임"),
    DRY_MOUTH("입마름·건조"),
    SWELLING("붓기 보임"),
    HEAVY_DEBRIS("오염·잔여물 많음"),
    JAW_OPENING_DISCOMFORT("턱관절·입벌림 어려움")
}
