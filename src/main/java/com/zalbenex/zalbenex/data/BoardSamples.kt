package com.zalbenex.zalbenex.data

/**
 * Bundled board posts. postedDate is "yyyy.MM.dd", so plain string order is date order.
 */
object BoardSamples {
    val posts: List<BoardPost> = listOf(
        BoardPost(
            id = "notice-app-guide",
            section = "notice",
            postedDate = "2025.03.04",
            title = "노인돌봄e 이용 안내",
            author = "운영팀",
            body = "대상자를 등록하고 오늘의 관리 일정을 확인해 보세요. 관리 기록은 이 기기에만 저장돼요.",
            pinned = true
        ),
        BoardPost(
            id = "schedule-oral-care-class",
            section = "education_schedule",
            postedDate = "2025.05.20",
            title = "어르신 구강관리 실습 교육",
            author = "교육 담당자",
            body = "칫솔질과 의치 관리를 함께 실습해요. 칫솔과 수건을 준비해 주세요.",
            eventDate = "2025.06.12 14:00",
            eventPlace = "교육장 2층 세미나실",
            actionTitle = "교육 신청하기",
            actionUrl = "https://example.org/board/oral-care-class"
        ),
        BoardPost(
            id = "notice-content-update",
            section = "notice",
            postedDate = "2025.04.28",
            title = "교육자료 업데이트 안내",
            author = "운영팀",
            body = "구강위생관리와 칫솔질 교육자료에 영상 링크가 추가되었어요."
        )
    )
}
