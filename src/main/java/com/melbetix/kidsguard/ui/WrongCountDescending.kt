/*
 * Orders entries by wrongCount from highest to lowest by swapping the arguments to compareValues;
 * equal counts compare as 0.
 */
package com.melbetix.kidsguard.ui

import com.melbetix.kidsguard.data.QuizLog

class WrongCountDescending : Comparator<MutableMap.MutableEntry<String, QuizLog.WrongStat>> {
    override fun compare(
        a: MutableMap.MutableEntry<String, QuizLog.WrongStat>,
        b: MutableMap.MutableEntry<String, QuizLog.WrongStat>,
    ): Int = compareValues(b.value.wrongCount, a.value.wrongCount)
}
