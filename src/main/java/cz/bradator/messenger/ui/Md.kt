/*
 * Renders a simplified markdown string as Compose UI. Markdown splits the text into lines, gathers
 * fenced code into a single block, and sorts each other line into a heading, quote, rule, bullet,
 * numbered item, blank spacer or paragraph. Uryvek turns inline markup into an AnnotatedString,
 * and pripojOdkaz tags links and e-mails with an "odkaz" string annotation. Odstavec reads that
 * annotation at the tapped offset and opens it through the platform URI handler. Headings and
 * quotes are styled the same way but do not respond to taps.
 */
package cz.bradator.messenger.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Mini renderér zjednodušeného markdownu: blokové prvky a inline tagy.
 * Podporuje: odstavce, nadpisy, seznamy (-, *, 1.), citace (>), kód,
 *  inline `kód`, **tučné**, *kurzíva*, URL, e-mail.
 * Klikatelné URL/e-maily.
 */
@Composable
fun Markdown(text: String, modifier: Modifier = Modifier) {
    val radky = text.split("\n")

    // Rozdělíme na bloky: code bloky jako celek, jinak řádek po řádku
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        var i = 0
        while (i < radky.size) {
            val r = radky[i]
            val trimmed = r.trimStart()

            // ```code block```
            if (trimmed.startsWith("```")) {
                // Skips the opening fence line, so any text after its backticks, such as a
                // language name, is dropped.
                i++
                val telo = StringBuilder()
                // Collects lines until the next line whose trimmed start is a fence. If no fence
                // follows, the block runs to the end of the text.
                while (i < radky.size && !radky[i].trimStart().startsWith("```")) {
                    telo.append(radky[i]).append('\n')
                    i++
                }
                // For an unclosed block this pushes i past size, which simply ends the outer loop.
                i++ // přeskoč zavírací ```
                BlokKodu(telo.toString().trimEnd())
                // Skips the shared i++ at the bottom, because i already points at the next unread
                // line.
                continue
            }

            when {
                // Tests the untrimmed line, so an indented "#" becomes a paragraph, while "#tag"
                // with no space still counts as a heading. Example: "#### Title" gives level 4,
                // capped to 3, so titleSmall with the content "Title".
                r.startsWith("#") -> {
                    val uroven = r.takeWhile { it == '#' }.length.coerceAtMost(3)
                    val obsah = r.dropWhile { it == '#' }.trim()
                    Text(
                        Uryvek(obsah),
                        style = when (uroven) {
                            1 -> MaterialTheme.typography.titleLarge
                            2 -> MaterialTheme.typography.titleMedium
                            else -> MaterialTheme.typography.titleSmall
                        },
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp)
                    )
                }
                // Only "> " with a space counts as a quote; a bare ">" line falls through to a
                // paragraph.
                trimmed.startsWith("> ") -> {
                    Citace(trimmed.removePrefix("> "))
                }
                // Surrounding whitespace is ignored. "- - -" does not match here; the bullet rule
                // takes it and renders "- -" as an item.
                r.trim() == "---" || r.trim() == "***" -> {
                    Cara()
                }
                Regex("^\\s*[-*+] ").containsMatchIn(r) -> {
                    // Drops the marker and one space from the trimmed line, so "  - item" renders
                    // "item".
                    Odrazka("•", trimmed.drop(2))
                }
                Regex("^\\s*\\d+[.)] ").containsMatchIn(r) -> {
                    // Example: "12) text" gives cislo "12."; dropping the digits leaves ") text",
                    // and drop(2) leaves "text". A ")" marker is therefore shown with a dot.
                    val cislo = trimmed.takeWhile { it.isDigit() } + "."
                    Odrazka(cislo, trimmed.dropWhile { it.isDigit() }.drop(2))
                }
                r.isBlank() -> {
                    // Each blank line adds one small empty line of vertical space, so consecutive
                    // blanks stack.
                    Text("", style = MaterialTheme.typography.bodySmall)
                }
                else -> {
                    Odstavec(r)
                }
            }
            i++
        }
    }
}

@Composable
private fun Odstavec(r: String) {
    // Read during composition, because a CompositionLocal cannot be read inside the onClick
    // lambda.
    val handler = LocalUriHandler.current
    val att = Uryvek(r)
    // onClick asks for "odkaz" annotations covering the tapped character offset. Taps on plain
    // text find none and do nothing.
    ClickableText(
        text = att,
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        onClick = { kam ->
            att.getStringAnnotations("odkaz", kam, kam).firstOrNull()?.let {
                // Failures, such as no app being able to open the URI, are swallowed instead of
                // propagating from the click.
                runCatching { handler.openUri(it.item) }
            }
        }
    )
}

@Composable
private fun Odrazka(znak: String, zbytek: String) {
    Row(modifier = Modifier.padding(start = 6.dp, top = 1.dp, bottom = 1.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(znak, modifier = Modifier.padding(end = 6.dp))
        // Item text goes through Odstavec, so links inside list items stay clickable.
        Odstavec(zbytek)
    }
}

@Composable
private fun Citace(r: String) {
    Row(modifier = Modifier.padding(vertical = 2.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text("│", modifier = Modifier.padding(end = 8.dp), color = MaterialTheme.colorScheme.primary)
        // Inline styles apply here, but quote links are not clickable, because this is a plain
        // Text.
        Text(Uryvek(r), style = MaterialTheme.typography.bodyMedium, fontStyle = FontStyle.Italic)
    }
}

@Composable
private fun Cara() {
    Text("──────────", modifier = Modifier.padding(vertical = 4.dp), color = MaterialTheme.colorScheme.outline)
}

@Composable
private fun BlokKodu(telo: String) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(8.dp),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        Text(
            telo,
            modifier = Modifier.padding(10.dp).horizontalScroll(rememberScrollState()),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Inline styly uvnitř odstavce (regex na inline tagy). */
@Composable
private fun Uryvek(r: String): AnnotatedString {
    // Theme colors can only be read in a composable, which is why Uryvek is @Composable.
    val barvaOdkazu = MaterialTheme.colorScheme.primary
    val barvaKodu = MaterialTheme.colorScheme.surfaceVariant

    val inline = Regex(
        "\\[([^\\]]+)\\]\\(([^)\\s]+)\\)" +          // [text](url)
            "|\\*\\*([^*]+)\\*\\*" +                    // **bold**
            "|\\*([^*]+)\\*" +                          // *italic*
            "|`([^`]+)`" +                              // `code`
            "|(https?://\\S+)" +                        // URL
            "|([\\w.+-]+@[\\w.-]+\\.\\w{2,})"           // e-mail
    )

    return buildAnnotatedString {
        var kam = 0
        // Matches do not overlap. Text between them is copied unchanged: "a **b** c" becomes "a ",
        // bold "b", " c".
        for (m in inline.findAll(r)) {
            if (m.range.first > kam) append(r.substring(kam, m.range.first))
            val g = m.groupValues
            when {
                // Groups of the alternatives that did not match are empty strings in groupValues,
                // so the first non-empty group identifies the matched kind.
                g[1].isNotEmpty() -> pripojOdkaz(g[1], g[2], barvaOdkazu)
                g[3].isNotEmpty() -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(g[3]) }
                g[4].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(g[4]) }
                g[5].isNotEmpty() -> withStyle(SpanStyle(fontFamily = FontFamily.Monospace, background = barvaKodu)) { append(g[5]) }
                g[6].isNotEmpty() -> pripojOdkaz(g[6], g[6], barvaOdkazu)
                g[7].isNotEmpty() -> pripojOdkaz(g[7], "mailto:${g[7]}", barvaOdkazu)
            }
            // range.last is inclusive, hence the +1.
            kam = m.range.last + 1
        }
        // Appends whatever follows the last match, or the whole string when nothing matched.
        if (kam < r.length) append(r.substring(kam))
    }
}

/**
 * The "odkaz" tag must match the lookup in Odstavec. The push/pop pair limits the annotation to
 * popis alone.
 */
private fun AnnotatedString.Builder.pripojOdkaz(popis: String, adresa: String, barva: Color) {
    pushStringAnnotation("odkaz", adresa)
    withStyle(SpanStyle(color = barva, textDecoration = TextDecoration.Underline)) { append(popis) }
    pop()
}
