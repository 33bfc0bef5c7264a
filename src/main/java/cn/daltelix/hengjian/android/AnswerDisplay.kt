/*
 * Reflows assistant text for display. Line endings are normalized and wrapped lines are joined
 * into paragraphs. Fenced code, headings, bullets and numbered items stay as separate blocks, with
 * one blank line between blocks.
 */
package cn.daltelix.hengjian.android

fun formatAssistantDisplayText(content: String): String {
    val lines = content
        .replace("\r\n", "\n")
        .replace('\r', '\n')
        .lines()
    val blocks = mutableListOf<String>()
    val paragraph = mutableListOf<String>()
    val code = mutableListOf<String>()
    var inCode = false

    fun isAsciiWordChar(character: Char?) =
        character?.let { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' } == true

    // Joins wrapped lines; a space is only inserted between two ASCII word characters.
    fun joinParagraph(parts: List<String>) = buildString {
        parts.forEach { part ->
            if (isNotEmpty() && isAsciiWordChar(last()) && isAsciiWordChar(part.trimStart().firstOrNull())) {
                append(' ')
            }
            append(part.trim())
        }
    }.trim()

    fun flushParagraph() {
        if (paragraph.isEmpty()) return
        joinParagraph(paragraph)
            .takeIf(String::isNotBlank)
            ?.let(blocks::add)
        paragraph.clear()
    }

    fun flushCode() {
        if (code.isEmpty()) return
        blocks.add(code.joinToString("\n").trimEnd())
        code.clear()
    }

    val headingPattern = Regex("#{1,4}\\s+.+")
    val bulletPattern = Regex("[-*+]\\s+.+")
    val orderedPattern = Regex("\\d+[.)]\\s+.+")
    for (rawLine in lines) {
        val line = rawLine.trimEnd()
        // Inside a fence every line is kept as is, and the next line starting with ``` closes the
        // fence.
        if (inCode) {
            code.add(line)
            if (line.trimStart().startsWith("```")) {
                inCode = false
                flushCode()
            }
            continue
        }
        if (line.trimStart().startsWith("```")) {
            flushParagraph()
            inCode = true
            code.add(line)
            continue
        }
        if (line.isBlank()) {
            flushParagraph()
            continue
        }

        val trimmed = line.trimStart()
        // Headings with one to four #, bullets marked -, * or +, and items like "1." or "2)" each
        // become their own block, so they are never merged into a paragraph.
        if (trimmed.matches(headingPattern) || trimmed.matches(bulletPattern) || trimmed.matches(orderedPattern)) {
            flushParagraph()
            blocks.add(trimmed)
        } else {
            paragraph.add(line)
        }
    }
    // A fence still open at the end is emitted as a code block.
    if (inCode) flushCode() else flushParagraph()
    return blocks.joinToString("\n\n").trim()
}
