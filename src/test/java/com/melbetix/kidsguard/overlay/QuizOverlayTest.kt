/*
 * Drives QuizOverlay directly on the application context through the timed quiz, the count quiz,
 * the used-up free quota, the rest and curfew countdowns and the friction screen. Each test reads
 * the overlay's root view, clicks option views of the shown built-in question, and moves time with
 * idle. The fields count the finish callbacks and record each answer's result in order.
 */
package com.melbetix.kidsguard.overlay

import com.melbetix.kidsguard.app
import com.melbetix.kidsguard.byText
import com.melbetix.kidsguard.data.BuiltinQuestionBank
import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.data.MemberStore
import com.melbetix.kidsguard.data.Question
import com.melbetix.kidsguard.data.QuestionStore
import com.melbetix.kidsguard.data.QuizLog
import com.melbetix.kidsguard.idle
import com.melbetix.kidsguard.option
import com.melbetix.kidsguard.shownQuestion
import com.melbetix.kidsguard.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuizOverlayTest {
    /**
     * JUnit builds a new instance per test, so every test gets its own overlay, counter and result
     * list.
     */
    private val overlay = QuizOverlay(app)
    private var finished = 0
    private val results = mutableListOf<Boolean>()

    private fun shown() = overlay.root!!.shownQuestion()
    private fun option(q: Question, right: Boolean) = overlay.root!!.option(q, right)

    /**
     * The first callback gets each answer's result, the second runs when the quiz unlocks.
     */
    private fun show() = overlay.showQuiz({ results += it }, { finished++ })

    @Test fun timedModeRecordsAnswersAndUnlocksOnceAtZero() {
        // Grade 1 with the default timed mode.
        QuestionStore.setGrade(app, 1)
        show(); idle()
        val first = shown()
        option(first, true).performClick()
        // Three seconds of looper time let the overlay move on to the next question.
        idle(3_000)
        val second = shown()
        option(second, false).performClick()
        // with no bank the built-in questions come from the child's grade
        assertEquals(listOf(1, 1), listOf(first.grade, second.grade))
        assertEquals(listOf(true, false), results)
        // Today's stats read 2 answered and 1 right; the wrong answer goes to the wrong pool, and
        // both answers used free questions.
        assertEquals(2 to 1, QuizLog.todayStats(app))
        assertEquals(1, QuizLog.wrongPool(app).size)
        assertEquals(2, MemberStore.freeUsedToday(app))
        // The button is found by its counting label while still disabled.
        val action = overlay.root!!.byText("答题中…")
        assertFalse(action.isEnabled)
        // It is still disabled after 3 + 16 = 19 s of looper time and enabled by 20 s, relabelled
        // to continue.
        idle(16_000)
        assertFalse(action.isEnabled)
        idle(1_000)
        assertEquals("继续使用", action.text.toString())
        // Two clicks, one finish: the unlock runs only once.
        action.performClick(); action.performClick()
        assertEquals(1, finished)
    }

    @Test fun countModeUnlocksAfterTheNeededRightAnswers() {
        LocalStore.setQuizByTime(app, false)
        LocalStore.addTodayUsedMs(app, 20 * 60_000L)   // 2 blocks of 20 s: 2 right answers
        show()
        // The screen asks for two right answers; the wrong first answer does not count, so finish
        // runs only on the second right one.
        assertTrue(overlay.root!!.texts().contains("答对 2 道题解锁"))
        option(shown(), false).performClick()
        // 1.2 s of looper time lets the next question appear.
        idle(1_200)
        option(shown(), true).performClick()
        idle(1_200)
        assertEquals(0, finished)
        option(shown(), true).performClick()
        assertEquals(1, finished)
        assertEquals(listOf(false, true, true), results)
    }

    @Test fun noQuestionIsDrawnOnceTheFreeQuotaIsUsed() {
        // Uses up the free quota before showing, so the screen shows the used-up message and no
        // built-in question text.
        repeat(MemberStore.FREE_DAILY_LIMIT) { MemberStore.countQuestion(app) }
        show(); idle()
        val text = overlay.root!!.texts()
        assertTrue(text.contains("免费题已用完"))
        assertTrue(BuiltinQuestionBank.questions.none { it.content in text.lines() })
        // In count mode with no questions left, the overlay finishes on its own within 1.5 s and
        // records no answer.
        LocalStore.setQuizByTime(app, false)
        show(); idle(1_500)
        assertEquals(1, finished)
        assertTrue(results.isEmpty())
    }

    @Test fun restAndCurfewClocksCloseAtTheirEndAndCallBack() {
        // The rest ends 125.9 s from now, so the clock shows 02:05 or slightly less; the pattern
        // accepts 02:00 to 02:05.
        overlay.showRest(System.currentTimeMillis() + 125_900) { finished++ }
        idle()
        assertTrue(Regex("02:0[0-5]").containsMatchIn(overlay.root!!.texts()))
        // The end time is wall-clock time, so a real sleep passes it and the idle lets the
        // countdown close the overlay.
        overlay.showRest(System.currentTimeMillis() + 300) { finished++ }
        Thread.sleep(400); idle(500)
        assertNull(overlay.root)
        overlay.showCurfew(System.currentTimeMillis() + 300) { finished++ }
        idle()
        assertTrue(overlay.root!!.texts().contains("到睡觉时间了"))
        Thread.sleep(400); idle(1_000)
        assertNull(overlay.root)
        // Two finishes, from the second rest and the curfew, so the first rest replaced by the
        // second never called back.
        assertEquals(2, finished)
    }

    @Test fun frictionPassIsEnabledOnlyAfterTheWait() {
        var left = 0
        // A 3-second wait; the pass button shows the seconds still to wait.
        overlay.showFriction(3, onPass = { finished++ }, onLeave = { left++ })
        val pass = overlay.root!!.byText("还要等 3 秒")
        idle(2_000)
        assertFalse(pass.isEnabled)
        // After 2 s it is still disabled and shows 1 second left; after 1 s more it is enabled.
        assertEquals("还要等 1 秒", pass.text.toString())
        idle(1_000)
        assertTrue(pass.isEnabled)
        pass.performClick()
        assertEquals(1, finished)
        // Passing closes the overlay.
        assertNull(overlay.root)
        overlay.showFriction(3, onPass = { finished++ }, onLeave = { left++ })
        // Leaving calls onLeave once.
        overlay.root!!.byText("不玩了，回桌面").performClick()
        assertEquals(1, left)
    }
}
