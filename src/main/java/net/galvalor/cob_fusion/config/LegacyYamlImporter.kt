/*
 * Converts legacy YAML text into nested LinkedHashMaps whose leaves are strings, booleans, longs
 * or doubles. It stops at the first unsupported line with one ERROR diagnostic naming that line.
 * parse works line by line: stripComment drops trailing comments outside quotes, and
 * findMappingSeparator splits the key from the value. A stack of MappingLevel entries ordered by
 * indentation decides which mapping receives each key, and parseScalar chooses each value's type.
 */
package net.galvalor.cob_fusion.config

import java.nio.file.Path

/**
 * Parses the legacy block-style mapping without external libraries or YAML aliases.
 *
 * Unsupported YAML features fail deliberately; an imported migration must never be
 * “best-effort” parsed with semantics that differ from the legacy format.
 */
internal object LegacyYamlImporter {
    fun parse(content: String, path: Path): LegacyYamlParseResult {
        val root = LinkedHashMap<String, Any>()
        // The root's sentinel indentation of -1 is below that of any real line, so the pop loop
        // never removes it.
        val levels = mutableListOf(MappingLevel(indentation = -1, mapping = root))
        content.lineSequence().forEachIndexed { zeroBasedIndex, originalLine ->
            val lineNumber = zeroBasedIndex + 1
            if (originalLine.contains('\t')) {
                return failure(path, lineNumber, "tabs are not supported for indentation")
            }
            // A null here means a quote or escape was still open at the end of the line, so quoted
            // scalars cannot span lines.
            val line = stripComment(originalLine)?.trimEnd()
                ?: return failure(path, lineNumber, "unterminated quoted scalar")
            if (line.isBlank()) {
                return@forEachIndexed
            }
            val indentation = line.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
            val text = line.substring(indentation)
            if (text.startsWith("-")) {
                return failure(path, lineNumber, "sequences are not supported")
            }
            if (text == "---" || text == "..." || text.startsWith("%")) {
                return failure(path, lineNumber, "YAML directives and document markers are not supported")
            }
            val separator = findMappingSeparator(text)
            // Catches both a missing colon (-1) and an empty key, as in ': x', where the colon is
            // at 0.
            if (separator <= 0) {
                return failure(path, lineNumber, "expected a mapping entry in the form key: value")
            }
            val key = text.substring(0, separator).trim()
            if (!KEY_PATTERN.matches(key)) {
                return failure(path, lineNumber, "unsupported mapping key '$key'")
            }
            // Pops every mapping opened at this indentation or deeper. With 'a:' at 0, a following
            // '  b: 1' at 2 lands in a's child, and a later 'c: 2' at 0 pops a and returns to the
            // root.
            while (levels.last().indentation >= indentation) {
                levels.removeAt(levels.lastIndex)
            }
            // Top-level keys must start in column 0, so an indented first line fails here, as does
            // an indented line under a top-level entry that holds a scalar.
            if (indentation > 0 && levels.size == 1) {
                return failure(path, lineNumber, "unexpected indentation")
            }
            // Siblings share one indentation, set by the mapping's first entry; a line deeper than
            // a scalar entry, or a sibling indented otherwise, is rejected.
            val level = levels.last()
            if (level.entryIndentation != null && level.entryIndentation != indentation) {
                return failure(path, lineNumber, "unexpected indentation")
            }
            level.entryIndentation = indentation
            val parent = level.mapping
            if (parent.containsKey(key)) {
                return failure(path, lineNumber, "duplicate mapping key '$key'")
            }
            val valueText = text.substring(separator + 1).trim()
            // An empty value opens a child mapping, which stays empty if no deeper lines follow.
            if (valueText.isEmpty()) {
                val child = LinkedHashMap<String, Any>()
                parent[key] = child
                levels += MappingLevel(indentation, child)
            } else {
                val value = parseScalar(valueText)
                    ?: return failure(path, lineNumber, "unsupported scalar '$valueText'")
                parent[key] = value
            }
        }
        return LegacyYamlParseResult(root, emptyList())
    }

    /**
     * indentation belongs to the key line that opened this mapping, and entryIndentation to its
     * entries; entryIndentation is null until the first entry arrives.
     */
    private data class MappingLevel(
        val indentation: Int,
        val mapping: MutableMap<String, Any>,
        var entryIndentation: Int? = null,
    )

    /**
     * Tracks quoting so that '#' starts a comment only outside quotes and only at the line start
     * or after whitespace. For example, k: "x # y" # z keeps k: "x # y", and a#b is left whole.
     */
    private fun stripComment(line: String): String? {
        var quote: Char? = null
        var escapedInDouble = false
        var index = 0
        while (index < line.length) {
            val character = line[index]
            when {
                quote == '"' && escapedInDouble -> {
                    escapedInDouble = false
                    index += 1
                }
                quote == '"' && character == '\\' -> {
                    escapedInDouble = true
                    index += 1
                }
                quote != null && character == quote -> {
                    // In single-quoted scalars, '' is an escaped quote, not a terminator.
                    if (quote == '\'' && index + 1 < line.length && line[index + 1] == '\'') {
                        index += 2
                    } else {
                        quote = null
                        index += 1
                    }
                }
                quote == null && (character == '"' || character == '\'') -> {
                    quote = character
                    index += 1
                }
                quote == null && character == '#' && (index == 0 || line[index - 1].isWhitespace()) -> {
                    return line.substring(0, index)
                }
                else -> index += 1
            }
        }
        return line.takeIf { quote == null && !escapedInDouble }
    }

    /**
     * Returns the first colon outside quotes. No space is needed after it, so a:b gives key a and
     * value b.
     */
    private fun findMappingSeparator(entry: String): Int {
        var quote: Char? = null
        var escapedInDouble = false
        entry.forEachIndexed { index, character ->
            when {
                quote == '"' && escapedInDouble -> escapedInDouble = false
                quote == '"' && character == '\\' -> escapedInDouble = true
                quote != null && character == quote -> quote = null
                quote == null && (character == '"' || character == '\'') -> quote = character
                quote == null && character == ':' -> return index
            }
        }
        return -1
    }

    /**
     * Quoted forms are checked first, so a quoted "[x]" is a string while an unquoted [x] is
     * rejected; null and ~ are rejected rather than read as null.
     */
    private fun parseScalar(text: String): Any? = when {
        text.startsWith('"') -> parseDoubleQuoted(text)
        text.startsWith('\'') -> parseSingleQuoted(text)
        // Legacy migration deliberately supports only simple block mappings and scalars.
        // Tags, anchors, block-scalar indicators, aliases, flow collections, and complex
        // keys have no lossless equivalent in this configuration surface.
        text.any { it in "[]{}&*!|>@`" } || text.startsWith("?") || text == "~" ||
            text.equals("null", ignoreCase = true) -> null
        text.equals("true", ignoreCase = true) -> true
        text.equals("false", ignoreCase = true) -> false
        // An integer too large for Long gives null here, which becomes an unsupported-scalar error
        // rather than a string.
        INTEGER_PATTERN.matches(text) -> text.toLongOrNull()
        // A value such as 1e999 overflows to infinity and is rejected.
        DECIMAL_PATTERN.matches(text) -> text.toDoubleOrNull()
            ?.takeIf { it.isFinite() }
        else -> text
    }

    /**
     * The loop stops before the closing quote, so a backslash right before that quote fails. Text
     * after the closing quote fails the last-character check.
     */
    private fun parseDoubleQuoted(text: String): String? {
        if (text.length < 2 || text.last() != '"') return null
        val result = StringBuilder()
        var index = 1
        while (index < text.lastIndex) {
            val character = text[index++]
            if (character != '\\') {
                result.append(character)
                continue
            }
            if (index >= text.lastIndex) return null
            when (val escape = text[index++]) {
                'b' -> result.append('\b')
                't' -> result.append('\t')
                'n' -> result.append('\n')
                'f' -> result.append('\u000C')
                'r' -> result.append('\r')
                '"' -> result.append('"')
                '/' -> result.append('/')
                '\\' -> result.append('\\')
                'u' -> {
                    if (index + 3 >= text.lastIndex) return null
                    val code = text.substring(index, index + 4).toIntOrNull(16) ?: return null
                    result.append(code.toChar())
                    index += 4
                }
                else -> return null
            }
        }
        return result.toString()
    }

    /**
     * Inside the quotes, a lone quote fails and '' yields one quote, so 'it''s' gives it's.
     */
    private fun parseSingleQuoted(text: String): String? {
        if (text.length < 2 || text.last() != '\'') return null
        val body = text.substring(1, text.lastIndex)
        val result = StringBuilder()
        var index = 0
        while (index < body.length) {
            if (body[index] == '\'') {
                if (index + 1 >= body.length || body[index + 1] != '\'') return null
                index += 1
            }
            result.append(body[index++])
        }
        return result.toString()
    }

    /**
     * Builds the failed result: no root, and one ERROR diagnostic whose message carries the
     * 1-based line number.
     */
    private fun failure(path: Path, line: Int, message: String) = LegacyYamlParseResult(
        root = null,
        diagnostics = listOf(
            ConfigDiagnostic(
                severity = ConfigDiagnosticSeverity.ERROR,
                kind = ConfigDiagnosticKind.LEGACY_YAML_SYNTAX,
                path = path.toString(),
                message = "line $line: $message",
            ),
        ),
    )

    /**
     * Quote characters are outside this set, so quoted keys are rejected.
     */
    private val KEY_PATTERN = Regex("[A-Za-z0-9_-]+")
    private val INTEGER_PATTERN = Regex("[+-]?[0-9]+")
    /**
     * A dot or an exponent is required, so .5, 5. and 1e3 become doubles, while 7 stays a Long.
     */
    private val DECIMAL_PATTERN = Regex("[+-]?(?:(?:[0-9]+\\.[0-9]*|[0-9]*\\.[0-9]+)(?:[eE][+-]?[0-9]+)?|[0-9]+[eE][+-]?[0-9]+)")
}
