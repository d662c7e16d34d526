package ro.priretro.doxologia.ui

import ro.priretro.doxologia.data.searchNormalize

private val ornamentRegex = Regex("""<div class="ornament">(.*?)</div>""", RegexOption.DOT_MATCHES_ALL)
private val titleRegex = Regex("""<h1>(.*?)</h1>""", RegexOption.DOT_MATCHES_ALL)
private val subtitleRegex = Regex("""<h2>(.*?)</h2>""", RegexOption.DOT_MATCHES_ALL)

/**
 * A block is a paragraph, whose class names its line kind, or an image.
 */
private val blockRegex = Regex("""<p(?: class="([a-z-]+)")?>(.*?)</p>|<img\b[^>]*>""", RegexOption.DOT_MATCHES_ALL)
private val numberRegex = Regex("""^<span class="num">(.*?)</span>""")
private val lineBreakRegex = Regex("""<br\s*/?>""")
private val inlineRegex = Regex("""<b>(.*?)</b>|<a href="([^"]*)">(.*?)</a>""")
private val psalmHrefRegex = Regex("""psalm:(\d+)""")
private val tagRegex = Regex("<[^>]+>")
private val whitespaceRegex = Regex("""\s+""")

private val lineStyles = mapOf(
    "first" to VerseLineStyle.FirstParagraph,
    "small" to VerseLineStyle.Small,
    "subtitle" to VerseLineStyle.Subtitle,
    "slava" to VerseLineStyle.Slava,
    "left-slava" to VerseLineStyle.LeftSlava,
)

/**
 * Reads a text's HTML: the ornament, h1 title and h2 subtitle, then each paragraph as verse lines
 * (a leading span.num is the verse number, <br> splits a paragraph into compact lines, <b> is marked
 * and <a href="psalm:ID"> links to another text) and each <img> as an image line. Runs that match
 * searchQuery, folded for diacritics, become SearchMatch runs.
 */
internal fun parsePsalmHtml(html: String, searchQuery: String = ""): ParsedPsalm {
    val query = searchQuery.trim().searchNormalize()
    val verses = blockRegex.findAll(html).flatMap { block ->
        if (block.value.startsWith("<img")) {
            listOf(VerseLine(number = null, text = "", style = VerseLineStyle.Image))
        } else {
            val body = block.groupValues[2].replace(whitespaceRegex, " ").trim()
            val number = numberRegex.find(body)
            val lines = body.substring(number?.range?.last?.plus(1) ?: 0).split(lineBreakRegex)
            lines.mapIndexed { index, line ->
                val runs = parseInline(line.trim(), query)
                VerseLine(
                    number = number?.takeIf { index == 0 }?.let { plainText(it.groupValues[1]) },
                    text = runs.joinToString("") { it.plainText },
                    style = lineStyles[block.groupValues[1]] ?: VerseLineStyle.Normal,
                    psalmLink = runs.firstNotNullOfOrNull { (it as? VerseInlineContent.Link)?.psalmLink },
                    inlineContent = runs,
                    compactSpacing = index < lines.lastIndex,
                )
            }
        }
    }.toList()
    return ParsedPsalm(
        ornament = ornamentRegex.find(html)?.let { plainText(it.groupValues[1]) },
        title = titleRegex.find(html)?.let { plainText(it.groupValues[1]) },
        subtitle = subtitleRegex.find(html)?.let { plainText(it.groupValues[1]) },
        hasImageTag = html.contains("<img", ignoreCase = true),
        verses = verses,
    )
}

private fun parseInline(line: String, query: String): List<VerseInlineContent> = buildList {
    var end = 0
    inlineRegex.findAll(line).forEach { match ->
        addMatches(plainText(line.substring(end, match.range.first)), query, marked = false)
        if (match.value.startsWith("<b>")) {
            addMatches(plainText(match.groupValues[1]), query, marked = true)
        } else {
            val psalmId = psalmHrefRegex.matchEntire(match.groupValues[2])?.groupValues?.get(1)?.toInt()
            add(VerseInlineContent.Link(PsalmLink(label = plainText(match.groupValues[3]), psalmId = psalmId)))
        }
        end = match.range.last + 1
    }
    addMatches(plainText(line.substring(end)), query, marked = false)
}

private fun MutableList<VerseInlineContent>.addMatches(text: String, query: String, marked: Boolean) {
    val folded = text.searchNormalize()
    var start = 0
    // Folding keeps the length of Romanian text, so an index in the folded text is one in text.
    if (query.isNotEmpty() && folded.length == text.length) {
        var hit = folded.indexOf(query)
        while (hit >= 0) {
            addRun(text.substring(start, hit), marked)
            add(VerseInlineContent.SearchMatch(text.substring(hit, hit + query.length)))
            start = hit + query.length
            hit = folded.indexOf(query, start)
        }
    }
    addRun(text.substring(start), marked)
}

private fun MutableList<VerseInlineContent>.addRun(text: String, marked: Boolean) {
    if (text.isNotEmpty()) add(if (marked) VerseInlineContent.Marked(text) else VerseInlineContent.Text(text))
}

private fun plainText(html: String): String = html.replace(tagRegex, "")
    .replace("&nbsp;", " ")
    .replace("&lt;", "<")
    .replace("&gt;", ">")
    .replace("&quot;", "\"")
    .replace("&amp;", "&")

internal val VerseInlineContent.plainText: String
    get() = when (this) {
        is VerseInlineContent.Text -> value
        is VerseInlineContent.Marked -> value
        is VerseInlineContent.SearchMatch -> value
        is VerseInlineContent.Link -> psalmLink.label
    }
