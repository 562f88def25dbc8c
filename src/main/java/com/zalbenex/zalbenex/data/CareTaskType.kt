/*
 * Lists the kinds of care task, each with a Korean display label.
 */
package com.zalbenex.zalbenex.data

enum class CareTaskType(val label: String) {
    BRUSHING("칫솔질"),
    DENTURE("틀니 관리"),
    ORAL_CHECK("구강상태 확인"),
    OTHER("기타")
}
