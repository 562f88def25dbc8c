/*
 * Holds a fixed, in-memory catalogue of five oral-care education topics, each with an id, a title
 * and subtitle, a tag, a category title, an ordered list of page image names and video links. The
 * list is built once and then only read, since nothing here changes it after creation. Page names
 * come from a prefix plus a two-digit index, so each page name must match that pattern exactly.
 * Item ids, and link ids across all items, are all distinct strings here, so callers can use them
 * as keys.
 */
package com.zalbenex.zalbenex.data

/**
 * As a Kotlin object this is a single instance, and the JVM builds it once, in a thread-safe way,
 * the first time it is accessed.
 */
object EducationSamples {
    /**
     * Items keep the order written here: oral hygiene, brushing, dentures, noncooperative care,
     * then dry mouth. Each pageAssetNames list maps an inclusive range through "%02d", so (1..6)
     * gives edu_oral_hygiene_01 through edu_oral_hygiene_06. The ranges set the page counts to 6,
     * 7, 4, 6 and 6. The zero padding only holds up to 99 pages, since 100 would format as three
     * digits. Every link points to a YouTube video, and each link's source text is the same
     * throughout. The noncooperative item passes no links argument, so it takes the default that
     * EducationItem declares for that parameter.
     */
    val items: List<EducationItem> = listOf(
        EducationItem(
            id = "oral-hygiene-care",
            title = "구강위생관리 이렇게 실천해요!",
            subtitle = "입안 헹구기 · 닦아내기 · 기본 위생관리",
            tag = "기본관리",
            categoryTitle = "구강위생관리",
            pageAssetNames = (1..6).map { index ->
                "edu_oral_hygiene_%02d".format(index)
            },
            links = listOf(
                EducationLink(
                    id = "oral-hygiene-video-1",
                    text = "어르신 5분구강관리법",
                    source = "유튜브 치치 301",
                    url = "https://youtu.be/aXhyE_uYZQU?si=FYic2azR9QO3PFlE"
                )
            )
        ),
        EducationItem(
            id = "brushing-care",
            title = "칫솔질 이렇게 실천해요!",
            subtitle = "준비 · 방법 · 주의사항",
            tag = "기본관리",
            categoryTitle = "칫솔질",
            pageAssetNames = (1..7).map { index ->
                "edu_brushing_%02d".format(index)
            },
            links = listOf(
                EducationLink(
                    id = "brushing-video-1",
                    text = "스스로 양치가능한 어르신 칫솔질",
                    source = "유튜브 치치 301",
                    url = "https://youtube.com/shorts/Il_QYEJymX4?si=2F6gkEvYH_KPpdbv"
                ),
                EducationLink(
                    id = "brushing-video-2",
                    text = "부분적 도움이 필요한 어르신 칫솔질",
                    source = "유튜브 치치 301",
                    url = "https://youtube.com/shorts/84fF887Emqg?si=e-UvKUrzRZjqgbVz"
                )
            )
        ),
        EducationItem(
            id = "denture-care",
            title = "의치 관리 이렇게 실천해요!",
            subtitle = "목적 · 주의사항 · 관리방법",
            tag = "의치",
            categoryTitle = "의치관리",
            pageAssetNames = (1..4).map { index ->
                "edu_denture_%02d".format(index)
            },
            links = listOf(
                EducationLink(
                    id = "denture-video-1",
                    text = "윗틀니 끼우는법",
                    source = "유튜브 치치 301",
                    url = "https://youtube.com/shorts/C4QECHPU20I?si=TvTHVsThzJU51Llq"
                ),
                EducationLink(
                    id = "denture-video-2",
                    text = "아랫틀니 끼우는법",
                    source = "유튜브 치치 301",
                    url = "https://youtube.com/shorts/XSqLNCaI1b4?si=YeR3up2B4m3u_BoB"
                ),
                EducationLink(
                    id = "denture-video-3",
                    text = "틀니 접착제 사용법",
                    source = "유튜브 치치 301",
                    url = "https://youtube.com/shorts/TlbsJfSa51c?si=lYjmr9jxN7ztmJCo"
                ),
                EducationLink(
                    id = "denture-video-4",
                    text = "틀니세척시 주의점",
                    source = "유튜브 치치 301",
                    url = "https://youtube.com/shorts/F5Jcjap6cqs?si=QGaT0vmDOmrYf-ti"
                ),
                EducationLink(
                    id = "denture-video-5",
                    text = "틀니세척법",
                    source = "유튜브 치치 301",
                    url = "https://youtube.com/shorts/huSp8L1dyzE?si=e2dGincpx-QpautS"
                ),
                EducationLink(
                    id = "denture-video-6",
                    text = "틀니소독법",
                    source = "유튜브 치치 301",
                    url = "https://youtube.com/shorts/FuYHpNQJhfM?si=-8vq0EqSBD1YmLC4"
                )
            )
        ),
        EducationItem(
            id = "noncooperative-care",
            title = "협조가 어려울 때 이렇게 대처해요!",
            subtitle = "치매 · 인지저하 · 비협조 · 거부 상황",
            tag = "인지저하·비협조",
            categoryTitle = "협조가 어려울 때",
            pageAssetNames = (1..6).map { index ->
                "edu_noncooperative_%02d".format(index)
            }
        ),
        EducationItem(
            id = "dry-mouth-care",
            title = "구강건조증 이렇게 대처해요!",
            subtitle = "증상 · 대처법 · 보습 · 주의사항",
            tag = "상황별 관리",
            categoryTitle = "구강건조증",
            pageAssetNames = (1..6).map { index ->
                "edu_drymouth_%02d".format(index)
            },
            links = listOf(
                EducationLink(
                    id = "drymouth-video-1",
                    text = "구강건조의 모든것",
                    source = "유튜브 치치 301",
                    url = "https://youtu.be/lC-fuQN9JtQ?si=Dql7i0gFKvYMobNE"
                )
            )
        )
    )
}
