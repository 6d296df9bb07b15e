/*
 * Tests the question bank. It covers loading the asset bank once, SemesterLoader keeping only the
 * chosen grade and this term's units, and migrating an old bank while keeping the parent's grade
 * and book choices. It also covers ensureLoaded reloading only on a change, next drawing without
 * repeating the avoided question and restarting its used marks, and exact answer checks for choice
 * and fill questions. Robolectric gives each test a fresh application, so every test starts from
 * an empty store.
 */
package com.melbetix.kidsguard.data

import com.melbetix.kidsguard.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionBankTest {

    @Test fun assetLoadsAndSemesterLoaderPicksTheGradeForThisTerm() {
        // The first load inserts the 46 asset questions; a second returns 0 because the store is
        // no longer empty.
        assertEquals(46, QuestionStore.loadFromAssetsIfEmpty(app))
        assertEquals(0, QuestionStore.loadFromAssetsIfEmpty(app))
        QuestionStore.setGrade(app, 3)
        val n = SemesterLoader.load(app)
        val ids = QuestionStore.getAll(app).map { it.id }
        assertEquals(n, ids.size)
        // An id's second character is the grade digit, e.g. "e3-02" for grade 3.
        assertTrue(ids.all { it[1] == '3' })
        // "Let's eat!" is a 上册 unit, "How many?" a 下册 one; a unit outside the tables stays in both
        val autumn = SemesterLoader.currentTerm() == "上册"
        assertEquals(autumn, "e3-02" in ids)
        assertEquals(!autumn, "e3-03" in ids)
        assertTrue("m3-02" in ids)
        assertTrue(QuestionStore.progressLabel(app).contains("3年级"))
        // an ungraded old bank reloads from the asset and keeps the parent's choices
        QuestionStore.save(app, listOf(Question("old", "?", listOf("a"), listOf(0))))
        QuestionStore.setBookVersion(app, "北师大版", "数学")
        // migrateIfNeeded returns how many questions it reloaded, here the full 46 of the asset.
        assertEquals(46, QuestionStore.migrateIfNeeded(app))
        assertEquals(3, QuestionStore.getGrade(app))
        assertEquals("北师大版", QuestionStore.getBookVersion(app, "数学"))
    }

    @Test fun ensureLoadedReloadsOnlyWhenGradeOrBooksChange() {
        // On a fresh store nothing is reloaded; a grade change or a book change reloads, and a
        // repeat with no change returns 0 again.
        assertEquals(0, SemesterLoader.ensureLoaded(app))
        QuestionStore.setGrade(app, 2)
        assertTrue(SemesterLoader.ensureLoaded(app) > 0)
        assertEquals(0, SemesterLoader.ensureLoaded(app))
        QuestionStore.setBookVersion(app, "北师大版", "数学")
        assertTrue(SemesterLoader.ensureLoaded(app) > 0)
    }

    @Test fun nextDrawsFromTheGradeAndAvoidsTheLastQuestion() {
        QuestionStore.loadFromAssetsIfEmpty(app)
        QuestionStore.setGrade(app, 5)
        // Twenty draws; mapNotNull drops any draw that returned null.
        val seen = (1..20).mapNotNull { QuestionStore.next(app) }
        assertTrue(seen.isNotEmpty() && seen.all { it.grade == 5 })
        val q = seen.last()
        // Ten draws with avoidId never return the avoided question.
        repeat(10) { assertTrue(QuestionStore.next(app, avoidId = q.id)!!.id != q.id) }
        // once all were drawn the marks start again from the new draw
        val marks = app.getSharedPreferences("kidsguard_bank", 0)
        // used_ids in kidsguard_bank holds the drawn ids; a size of 1 must appear within 20 draws,
        // so the grade-5 pool has to be used up in that span.
        assertTrue(1 in (1..20).map { QuestionStore.next(app); marks.getStringSet("used_ids", null)!!.size })
    }

    @Test fun answersAreJudgedExactly() {
        // The right set is {0, 2}: order does not matter, and a missing or an extra index is
        // wrong.
        val q = Question("x", "?", listOf("a", "b", "c"), listOf(0, 2))
        assertTrue(q.isCorrect(setOf(2, 0)))
        assertEquals(false, q.isCorrect(setOf(0)))
        assertEquals(false, q.isCorrect(setOf(0, 2, 1)))
        // " .5 " matches "０.５", so surrounding spaces, full-width digits and a leading zero do not
        // matter; an empty answer is wrong.
        val fill = Question("f", "?", emptyList(), emptyList(), kind = "fill", answerText = "０.５")
        assertTrue(fill.isCorrectText(" .5 "))
        assertEquals(false, fill.isCorrectText(""))
    }
}
