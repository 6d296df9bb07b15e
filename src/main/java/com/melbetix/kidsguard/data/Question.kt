/*
 * Holds one quiz item and judges answers to it. Choice answers compare the picked index set with
 * answerIndexes. Fill answers put both the stored answer and the input through the same
 * normalizeAnswer, then compare the text, or the numbers if the text differs.
 */
package com.melbetix.kidsguard.data

/** 题目：单选/多选/填空(kind=="fill"，答案标准化后匹配). */
data class Question(
    val id: String,
    val content: String,
    val options: List<String>,
    val answerIndexes: List<Int>,
    val subject: String = "",
    val unit: String = "",
    val grade: Int = 0,
    val version: String = "",
    val kind: String = "choice",
    val answerText: String = ""
) {
    val isMulti get() = answerIndexes.size > 1
    val isFill get() = kind == "fill" && answerText.isNotBlank()
    /**
     * An exact match is needed: for answers [0,2], the selection {0,2,3} fails on size and {0,3}
     * fails containsAll.
     */
    fun isCorrect(selected: Set<Int>) =
        selected.size == answerIndexes.size && selected.containsAll(answerIndexes)

    /** 填空：标准化后文本相等，或数值相等(0.5 与 .5 互认)即判对. */
    fun isCorrectText(input: String): Boolean {
        val a = normalizeAnswer(answerText)
        val b = normalizeAnswer(input)
        // A blank value on either side is never judged correct, even when both are blank.
        if (a.isEmpty() || b.isEmpty()) return false
        if (a == b) return true
        val na = a.toDoubleOrNull()
        val nb = b.toDoubleOrNull()
        // Numeric fallback: "0.5" and ".5" both parse to 0.5, so they match within the 1e-6
        // tolerance.
        return na != null && nb != null && kotlin.math.abs(na - nb) < 1e-6
    }

    companion object {
        /** 全角→半角、trim、去空白、小写. */
        fun normalizeAnswer(s: String): String {
            val sb = StringBuilder()
            for (ch in s.trim()) {
                // Full-width ASCII is shifted down by 0xFEE0, so full-width 'Ａ' (0xFF21) becomes
                // 'A' (0x41) before lowercasing.
                val c = if (ch.code in 0xFF01..0xFF5E) (ch.code - 0xFEE0).toChar() else ch
                // The full-width space 0x3000 is dropped along with ordinary whitespace, so inner
                // spaces never affect a match.
                if (c.code == 0x3000 || c.isWhitespace()) continue
                sb.append(c.lowercaseChar())
            }
            return sb.toString()
        }
    }
}
