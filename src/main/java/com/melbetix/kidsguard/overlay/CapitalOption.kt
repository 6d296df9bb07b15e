package com.melbetix.kidsguard.overlay

/** 孩子看到的一个选项：字母（A/B/C）、文字、在 Question.options 里的序号。 */
data class CapitalOption(val letter: Char, val text: String, val index: Int)
