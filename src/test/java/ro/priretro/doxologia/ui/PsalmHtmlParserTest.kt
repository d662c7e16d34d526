/*
 * Unit tests of parsePsalmHtml and of the tab row's scroll calculation, run without Android. They
 * cover the header and line styles, splitting at line breaks, inline runs and links, search
 * matches with folded diacritics, and the tab centring offsets.
 */
package ro.priretro.doxologia.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import ro.priretro.doxologia.data.Psalm
import ro.priretro.doxologia.ui.VerseInlineContent.Link
import ro.priretro.doxologia.ui.VerseInlineContent.Marked
import ro.priretro.doxologia.ui.VerseInlineContent.SearchMatch
import ro.priretro.doxologia.ui.VerseInlineContent.Text

class PsalmHtmlParserTest {
    @Test
    fun theHeaderIsReadAndEachBlockGivesItsLineKindInOrder() {
        // The ornament div, h1 and h2 fill the header fields and produce no lines. Each p and img
        // gives one line, styled by its class, and the header's &amp; is decoded.
        val parsed = parsePsalmHtml(
            """<div class="ornament">✠</div><h1>Întâi &amp; apoi</h1><h2>Sub</h2>
            <p class="first">Început</p><p><span class="num">1</span> Unu</p><img src="img"><p class="small">mic</p>
            <p class="subtitle">Parte</p><p class="slava">Slavă</p><p class="left-slava">Și acum</p>"""
        )

        assertEquals(listOf("✠", "Întâi & apoi", "Sub"), listOf(parsed.ornament, parsed.title, parsed.subtitle))
        assertEquals(true, parsed.hasImageTag)
        assertEquals(
            listOf(
                VerseLineStyle.FirstParagraph, VerseLineStyle.Normal, VerseLineStyle.Image, VerseLineStyle.Small,
                VerseLineStyle.Subtitle, VerseLineStyle.Slava, VerseLineStyle.LeftSlava,
            ),
            parsed.verses.map { it.style },
        )
        // Only a paragraph with span.num gets a number, here "1".
        assertEquals(listOf(null, "1", null, null, null, null, null), parsed.verses.map { it.number })
        // The image line has empty text.
        assertEquals(listOf("Început", "Unu", "", "mic"), parsed.verses.take(4).map { it.text })
    }

    @Test
    fun aLineBreakSplitsAParagraphIntoCompactLinesButTheLast() {
        // A br splits the paragraph. Every piece but the last gets compact spacing, and only the
        // first keeps the number.
        val verses = parsePsalmHtml("""<p><span class="num">2</span> a,<br>b,<br/> c</p><p>d</p>""").verses

        assertEquals(listOf("a,", "b,", "c", "d"), verses.map { it.text })
        assertEquals(listOf(true, true, false, false), verses.map { it.compactSpacing })
        assertEquals(listOf("2", null, null, null), verses.map { it.number })
    }

    @Test
    fun inlineRunsAreMarkedOrLinkedAndNoTagIsLeft() {
        // b gives a Marked run. An href of psalm:2 gives a link with psalmId 2, while "#" gives a
        // link with no id. i leaves plain text, which joins " x" and the decoded "<" into one run.
        val line = parsePsalmHtml(
            """<p>vezi <b>aici</b> și <a href="psalm:2">Cântarea serii</a>, <a href="#">Alt text</a> <i>x</i>&lt;</p>"""
        ).verses.single()

        assertEquals(
            listOf(
                Text("vezi "), Marked("aici"), Text(" și "), Link(PsalmLink("Cântarea serii", psalmId = 2)),
                Text(", "), Link(PsalmLink("Alt text")), Text(" x<"),
            ),
            line.inlineContent,
        )
        // The line's psalmLink is its first link, the one with psalmId 2.
        assertEquals(PsalmLink("Cântarea serii", psalmId = 2), line.psalmLink)
        assertEquals("vezi aici și Cântarea serii, Alt text x<", line.text)
    }

    @Test
    fun searchMatchesAreFoldedForDiacriticsInPlainAndMarkedText() {
        // The query's leading space is dropped and case and diacritics are folded, so "liniste"
        // matches "Liniște". Inside the bold "liniștea", the match splits off the rest as
        // Marked("a").
        val runs = parsePsalmHtml("<p>În Liniște, <b>liniștea</b></p>", searchQuery = " liniste").verses.single().inlineContent

        assertEquals(listOf(Text("În "), SearchMatch("Liniște"), Text(", "), SearchMatch("liniște"), Marked("a")), runs)
    }

    @Test
    fun theSelectorCentresATabAtItsMiddleAndUnmeasuredTabsCountAsTheMinimum() {
        val psalms = (1..3).map { Psalm(it, "P$it", "", "") }
        val widths = mapOf(1 to 100, 3 to 60)

        // Tab 2 has no measured width, so it counts as the minimum of 80. The tabs start at 0, 100
        // and 180, and each centre offset is start plus half width: 50, 100+40 = 140, and 180+30 =
        // 210.
        assertEquals(listOf(50f, 140f, 210f), (0..2).map { centeredScrollFor(80, widths, psalms, it) })
        // A scroll position maps to the tab it falls in and the offset into it: 210 is 180+30, so
        // tab 2 at 30. Position 340 lies past the end and stays on the last tab at 160.
        assertEquals(
            listOf(0 to 50, 1 to 0, 2 to 30, 2 to 160),
            listOf(50f, 100f, 210f, 340f).map { scrollPositionToItemOffset(psalms, widths, 80, it) },
        )
    }
}
