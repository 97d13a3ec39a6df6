/*
 * Parses lenient JSON-like text into nested Maps, Lists and Strings, with every read method
 * advancing one shared cursor, pos. readValue skips whitespace and picks a reader from the next
 * character, and objects and arrays call readValue for each element, so nesting recurses. Keys and
 * values may be single-quoted, double-quoted or bare. Bare tokens come back as trimmed strings, so
 * 1 or true is not converted. pos is never reset, so a Reader serves one pass.
 */
package com.galdania.scroll.data

class Reader(private val text: String) {

    private var pos = 0

    private fun isBareEnd(c: Char): Boolean {
        // Whitespace ends a bare token too, so reading a b gives just "a".
        return c == ',' || c == ':' || c == '{' || c == '[' || c == '}' || c == ']' || c.isWhitespace()
    }

    fun readValue(): Any? {
        skipSpace()
        // At end of input this null is stored as the value, so "{a:" gives {a=null}.
        if (pos >= text.length) return null
        val c = text[pos]
        return when {
            c == '{' -> readObject()
            c == '[' -> readArray()
            c == '\'' || c == '"' -> readString()
            else -> readBare()
        }
    }

    private fun readObject(): Map<String, Any?> {
        // Key order is kept. A repeated key overwrites the earlier value but keeps its first
        // position.
        val map = LinkedHashMap<String, Any?>()
        pos++ // skip {
        while (pos < text.length && text[pos] != '}') {
            skipSpace()
            if (pos >= text.length || text[pos] == '}') break
            if (text[pos] == ',') { pos++; continue }
            val startPos = pos
            val key = readKey()
            if (key != null) {
                skipSpace()
                // The colon is optional: in "{a 1}" no colon is found after a, and readValue still
                // reads "1".
                if (pos < text.length && text[pos] == ':') pos++ // skip :
                map[key] = readValue()
            } else {
                // A key starting with a bracket or colon is dropped with its value: "{[1,2], a:1}"
                // skips to the top-level comma and yields {a=1}.
                skipEntry()
            }
            skipSpace()
            // If nothing was consumed, as with a stray ']' that skipEntry stops on, the next line
            // forces one step so the loop cannot spin.
            if (pos < text.length && text[pos] == ',') pos++
            if (pos == startPos) pos++
        }
        if (pos < text.length) pos++ // skip }
        return map
    }

    private fun readKey(): String? {
        skipSpace()
        if (pos >= text.length) return null
        val c = text[pos]
        return if (c == '\'' || c == '"') {
            readString()
        } else if (c == '{' || c == '[' || c == '}' || c == ']' || c == ',' || c == ':') {
            null
        } else {
            val bare = readBare()
            if (bare.isNotEmpty()) bare else null
        }
    }

    private fun readArray(): List<Any?> {
        val list = ArrayList<Any?>()
        pos++ // skip [
        while (pos < text.length && text[pos] != ']') {
            skipSpace()
            if (pos >= text.length || text[pos] == ']') break
            if (text[pos] == ',') { pos++; continue }
            val startPos = pos
            list.add(readValue())
            skipSpace()
            // In "[:]" readValue returns "" without moving, so the forced step yields [""] and the
            // loop ends.
            if (pos < text.length && text[pos] == ',') pos++
            if (pos == startPos) pos++
        }
        if (pos < text.length) pos++ // skip ]
        return list
    }

    private fun readString(): String {
        val quote = text[pos]
        pos++ // skip quote
        val sb = StringBuilder()
        while (pos < text.length) {
            val c = text[pos]
            if (c == '\\' && pos + 1 < text.length) {
                val next = text[pos + 1]
                val code = if (next == 'u' && pos + 5 < text.length) {
                    text.substring(pos + 2, pos + 6).toIntOrNull(16)
                } else null
                if (code != null) {
                    sb.append(code.toChar())
                    pos += 6
                } else {
                    // Any other escaped character stands for itself, so \" gives a quote.
                    val escaped = when (next) {
                        'n' -> '\n'
                        't' -> '\t'
                        'r' -> '\r'
                        else -> next
                    }
                    sb.append(escaped)
                    pos += 2
                }
            } else if (c == quote) {
                pos++
                return sb.toString()
            } else {
                sb.append(c)
                pos++
            }
        }
        // Without a closing quote, the rest of the text is returned.
        return sb.toString()
    }

    private fun readBare(): String {
        val start = pos
        while (pos < text.length && !isBareEnd(text[pos])) {
            pos++
        }
        return text.substring(start, pos).trim()
    }

    private fun skipEntry() {
        var depth = 0
        while (pos < text.length) {
            val c = text[pos]
            when {
                c == '{' || c == '[' -> depth++
                c == '}' || c == ']' -> {
                    if (depth == 0) break
                    depth--
                }
                c == ',' && depth == 0 -> return
            }
            pos++
        }
    }

    private fun skipSpace() {
        while (pos < text.length && text[pos].isWhitespace()) pos++
    }
}
