package com.zalbenex.zalbenex.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbenex.zalbenex.data.AppState
import com.zalbenex.zalbenex.data.BoardPost
import com.zalbenex.zalbenex.data.BoardSamples
import com.zalbenex.zalbenex.ui.theme.AppPalette

private val sortedPosts = BoardSamples.posts.sortedWith(
    compareByDescending<BoardPost> { it.pinned }.thenByDescending { it.postedDate }
)

private fun sectionLabel(section: String) = if (section == "notice") "공지사항" else "교육일정"

/** Bundled board posts, pinned first then newest first; tapping a post opens its detail. */
@Composable
fun BoardScreen(state: AppState, modifier: Modifier = Modifier) {
    var openId by rememberSaveable { mutableStateOf<String?>(null) }
    val open = sortedPosts.firstOrNull { it.id == openId }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        if (open == null) {
            Text("게시판", style = MaterialTheme.typography.headlineMedium)
            sortedPosts.forEach { post ->
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { openId = post.id },
                    shape = RoundedCornerShape(20.dp),
                    color = AppPalette.surface
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        PostHeader(post)
                    }
                }
            }
        } else {
            PostDetail(open, onBack = { openId = null })
        }
    }
}

@Composable
private fun PostHeader(post: BoardPost) {
    Text(
        sectionLabel(post.section),
        color = AppPalette.accentDeep,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold
    )
    Text(post.title, style = MaterialTheme.typography.titleMedium, color = AppPalette.primaryText)
    Text("${post.author} · ${post.postedDate}", color = AppPalette.secondaryText, fontSize = 13.sp)
}

@Composable
private fun PostDetail(post: BoardPost, onBack: () -> Unit) {
    val context = LocalContext.current
    TextButton(onClick = onBack) { Text("목록으로", color = AppPalette.accentDeep) }
    PostHeader(post)
    Text(post.body, color = AppPalette.primaryText)
    post.eventDate?.let { Text("일시: $it", color = AppPalette.primaryText) }
    post.eventPlace?.let { Text("장소: $it", color = AppPalette.primaryText) }
    if (post.actionTitle != null && post.actionUrl != null) {
        Button(
            onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(post.actionUrl))) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AppPalette.accent)
        ) { Text(post.actionTitle) }
    }
}
