/*
 * Builds an export of care records as a CSV or PDF file in the app's cache "exports" folder and
 * opens a share chooser for it. exportAndShare picks the extension from the format, names the file
 * from the current minute, and hands off to makeCsv or makePdf. It then wraps the file in a
 * FileProvider content URI with a read grant. Both writers format times with the shared dateTime
 * pattern, merge multi-value fields through joined and leave REFUSAL out of the issues column. The
 * PDF writer lays text out downward using a y cursor and opens new pages through a local beginPage
 * helper.
 */
package com.zalbenex.zalbenex.export

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.zalbenex.zalbenex.data.CareIssue
import com.zalbenex.zalbenex.data.CareRecord
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RecordExporter {
    private val dateTime = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA)
    /**
     * Minute resolution, so two exports of the same format within one minute get the same file
     * name.
     */
    private val fileStamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)

    fun exportAndShare(
        context: Context,
        records: List<CareRecord>,
        format: String,
        recipientDescription: String,
        periodDescription: String
    ) {
        val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
        // Only the exact, case-sensitive string "PDF" selects PDF; any other value produces CSV.
        val extension = if (format == "PDF") "pdf" else "csv"
        val file = File(
            exportDir,
            "노인돌봄e_관리이력_${fileStamp.format(Date())}.$extension"
        )
        // Removes an earlier export that had the same name, such as one made in the same minute,
        // before it is rewritten.
        if (file.exists()) {
            file.delete()
        }

        if (format == "PDF") {
            makePdf(file, records, recipientDescription, periodDescription)
        } else {
            makeCsv(file, records)
        }

        // The authority is the package name plus ".files". getUriForFile throws if no FileProvider
        // with that authority covers the exports cache path.
        val uri = FileProvider.getUriForFile(
            context,
            context.packageName + ".files",
            file
        )
        val send = Intent(Intent.ACTION_SEND).apply {
            type = if (format == "PDF") "application/pdf" else "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Without this grant the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "기록 내보내기"))
    }

    private fun makeCsv(file: File, records: List<CareRecord>) {
        val rows = mutableListOf<List<String>>()
        // Header order must match the seven fields added per record below.
        rows.add(listOf("관리일시", "대상자", "관리종류", "기분", "협조 정도", "관리 중 확인사항", "메모"))
        records.forEach { record ->
            rows.add(
                listOf(
                    dateTime.format(Date(record.performedAt)),
                    record.recipientName,
                    record.taskTitle,
                    joined(record.moods.map { it.label }),
                    joined(record.cooperations.map { it.label }),
                    joined(
                        record.issues
                            .filter { it != CareIssue.REFUSAL }
                            .map { it.label }
                    ),
                    record.memo
                )
            )
        }
        // Every field is quoted, fields are separated by commas and rows by CRLF, and no line
        // break follows the last row.
        val content = rows.joinToString("\r\n") { row ->
            row.joinToString(",") { csvEscape(it) }
        }
        // Leading UTF-8 byte order mark
        file.writeText(
            "\uFEFF" + content,
            Charsets.UTF_8
        )
    }

    private fun makePdf(
        file: File,
        records: List<CareRecord>,
        recipientDescription: String,
        periodDescription: String
    ) {
        val document = PdfDocument()
        // 595 by 842 points is A4 at 72 points per inch.
        val pageWidth = 595
        val pageHeight = 842
        val margin = 42f
        // 595 - 2 × 42 = 511 points available for each line.
        val contentWidth = pageWidth - margin * 2
        var pageNumber = 0
        // Stays null until the first beginPage call. PdfDocument allows one open page at a time,
        // so beginPage finishes the current page before starting the next.
        var page: PdfDocument.Page? = null
        // Baseline of the next line to draw, shared by beginPage and drawWrapped.
        var y = margin

        fun beginPage() {
            page?.let(document::finishPage)
            pageNumber += 1
            page = document.startPage(
                PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create()
            )
            y = margin
        }

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 22f
        }
        val headingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = 13f
        }
        val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 11f
        }
        val metaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 10f
        }

        // Word-wraps each line of the text to the content width, breaking a word that is wider than
        // the page, and starts a new page when the block does not fit
        fun drawWrapped(text: String, paint: Paint, spacing: Float = 5f) {
            val lines = mutableListOf<String>()
            for (paragraph in text.lines()) {
                val words = paragraph.split(" ")
                var line = ""
                for (word in words) {
                    val candidate = if (line.isEmpty()) word else "$line $word"
                    if (paint.measureText(candidate) <= contentWidth) {
                        line = candidate
                    } else {
                        if (line.isNotEmpty()) lines.add(line)
                        line = word
                        while (paint.measureText(line) > contentWidth) {
                            // coerceAtLeast(1) forces at least one character per chunk, so the
                            // loop always shrinks the line even if a single glyph exceeds the
                            // width.
                            val fit = paint.breakText(line, true, contentWidth, null).coerceAtLeast(1)
                            lines.add(line.substring(0, fit))
                            line = line.substring(fit)
                        }
                    }
                }
                if (line.isNotEmpty()) lines.add(line)
            }
            // Empty text still takes up one blank line.
            if (lines.isEmpty()) lines.add("")

            val lineHeight = paint.textSize * 1.35f
            val needed = lines.size * lineHeight + spacing
            // Example: three body lines with spacing 3 need 3 × 14.85 + 3 = 47.55, so a new page
            // starts when y exceeds 842 - 42 - 47.55 = 752.45.
            if (y + needed > pageHeight - margin) {
                beginPage()
            }
            lines.forEach { item ->
                page!!.canvas.drawText(item, margin, y, paint)
                y += lineHeight
            }
            y += spacing
        }

        beginPage()
        drawWrapped("노인돌봄e 관리 이력", titlePaint, spacing = 12f)
        drawWrapped("대상: $recipientDescription", metaPaint, spacing = 3f)
        drawWrapped("기간: $periodDescription", metaPaint, spacing = 3f)
        drawWrapped("내보낸 시각: ${dateTime.format(Date())}", metaPaint, spacing = 16f)

        records.forEachIndexed { index, record ->
            if (y + 120f > pageHeight - margin) {
                beginPage()
            }
            drawWrapped(
                "${index + 1}. ${dateTime.format(Date(record.performedAt))} · ${record.recipientName}",
                headingPaint,
                spacing = 5f
            )
            drawWrapped("관리종류: ${record.taskTitle}", bodyPaint, spacing = 3f)
            drawWrapped("기분: ${joined(record.moods.map { it.label })}", bodyPaint, spacing = 3f)
            drawWrapped("협조 정도: ${joined(record.cooperations.map { it.label })}", bodyPaint, spacing = 3f)
            drawWrapped(
                "관리 중 확인사항: ${joined(record.issues.filter { it != CareIssue.REFUSAL }.map { it.label })}",
                bodyPaint,
                spacing = 3f
            )
            // A blank or whitespace-only memo is printed as "-".
            drawWrapped("메모: ${record.memo.ifBlank { "-" }}", bodyPaint, spacing = 12f)
        }

        // The last page must be finished before writeTo, or its content would not be written.
        page?.let(document::finishPage)
        file.outputStream().use { document.writeTo(it) }
        document.close()
    }

    private fun joined(values: List<String>): String {
        // An empty list gives "-". For example, ["A", "B"] becomes "A · B".
        return if (values.isEmpty()) "-" else values.joinToString(" · ")
    }

    private fun csvEscape(value: String): String {
        // Wraps the value in quotes and doubles any inner quotes, so a"b becomes "a""b". Commas
        // and line breaks in memos then stay inside a single field.
        return "\"" + value.replace("\"", "\"\"") + "\""
    }
}
