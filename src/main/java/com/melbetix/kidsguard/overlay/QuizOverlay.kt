/*
 * Draws full-screen accessibility-overlay windows over other apps: a two-mode quiz lock, a rest
 * clock, a curfew clock and a wait-before-opening screen. Every show method goes through open(),
 * which first calls dismiss(). That drops any earlier screen and every callback pending on the
 * shared main-thread handler before the new one appears. Quiz state lives in this object's fields
 * and in Ref holders shared by small Runnable and listener classes. Those classes only forward
 * their captured views to the companion functions, which post each next step back onto handler.
 * Every answer passes through record(), which logs it and updates the counters.
 */
package com.melbetix.kidsguard.overlay

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.melbetix.kidsguard.data.BuiltinQuestionBank
import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.data.MemberStore
import com.melbetix.kidsguard.data.Question
import com.melbetix.kidsguard.data.QuestionStore
import com.melbetix.kidsguard.data.QuizLog
import kotlin.jvm.internal.Ref

/** 盖在受守护 App 上的全屏遮罩：答题解锁、休息、宵禁、进入前的等待。 */
class QuizOverlay(context: Context) {
    private val ctx = context
    /**
     * Main-looper handler shared by every screen and every companion step function; dismiss()
     * clears all of its pending callbacks at once, which is how one screen's tickers stop when
     * another screen opens.
     */
    val handler = Handler(Looper.getMainLooper())
    /** 当前加在窗口上的视图；移除后为 null。 */
    var root: View? = null

    // 本次答题状态
    private var current: Question? = null
    /**
     * Per-answer callback of the running quiz, passed to record(); showQuiz replaces it on each
     * call.
     */
    private var onResult: (Boolean) -> Unit = {}
    /**
     * answered and rightCount cover only the current showQuiz run; they fill the footer, and in
     * count mode rightCount decides the unlock.
     */
    private var answered = 0
    private var rightCount = 0
    /**
     * Count mode only: how many correct answers unlock, computed in showQuiz.
     */
    private var needRight = 1
    /**
     * Set once the quiz is passed or skipped; every step function and tap handler returns early
     * while it is true, so late posted steps or taps cannot change the finished screen.
     */
    private var unlocked = false

    /** 答题解锁：计时模式倒计时结束放行，计题模式答对够数放行。 */
    fun showQuiz(onResult: (correct: Boolean) -> Unit, onFinished: () -> Unit) {
        val panel = open()
        this.onResult = onResult
        // Reset before any step is posted, because the step functions read these fields.
        current = null; answered = 0; rightCount = 0; unlocked = false
        val title = text(22f, Color.BLACK); val subtitle = text(18f, Color.BLACK)
        val hint = text(15f, Color.DKGRAY); val action = button("答题中…")
        val footer = LinearLayout(ctx); val status = text(13f, Color.GRAY); val count = text(13f, Color.GRAY)
        QuizOverlayBuildLayout(panel, title, subtitle, hint, action, footer, status, count, this).invoke()
        val label = text(15f, Color.DKGRAY)
        val progress = ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal)
        val choices = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        // buildLayout adds the action button as the fourth child (index 3). Label, progress and
        // choices go into 3, 4 and 5, pushing the button to 6, just above the footer.
        val at = panel.indexOfChild(action)
        panel.addView(label, at); panel.addView(progress, at + 1); panel.addView(choices, at + 2)
        val options = ArrayList<CapitalOption?>()
        if (LocalStore.isQuizByTime(ctx)) {
            val target = LocalStore.quizTargetSec(ctx)
            progress.max = target
            // The button stays disabled and dimmed until advanceQuiz reaches zero; the click
            // disables it again, so repeated taps call onFinished only once.
            action.isEnabled = false; action.alpha = 0.4f
            action.setOnClickListener { if (unlocked && action.isEnabled) { action.isEnabled = false; onFinished() } }
            // Counts down from the target seconds; advanceQuiz decrements it on each tick.
            val remaining = Ref.IntRef().apply { element = target }
            // runnableRef holds the per-second ticker that re-posts itself; nextRef holds the
            // question runnable, which showResult re-posts and advanceQuiz cancels on unlock.
            val runnableRef = Ref.ObjectRef<Runnable?>(); val nextRef = Ref.ObjectRef<Runnable?>()
            runnableRef.element = QuizOverlayQuizTicker(this, remaining, label, "答题解锁还剩", runnableRef, progress,
                title, subtitle, hint, action, choices, options, count, nextRef)
            nextRef.element = QuizOverlayShowQuestion(this, runnableRef, title, progress, subtitle, hint, count, action,
                choices, options, status, nextRef)
            // Posted together, so the countdown and the first question start at the same time;
            // questions keep cycling until the countdown unlocks.
            handler.post(runnableRef.element!!)
            handler.post(nextRef.element!!)
        } else {
            // 计题模式：阶梯秒数换算成要答对的题数
            needRight = (LocalStore.quizTargetSec(ctx) / LocalStore.getQuizBlockSeconds(ctx).coerceAtLeast(1)).coerceAtLeast(1)
            progress.max = needRight
            subtitle.text = "答对 $needRight 道题解锁"
            // No button in count mode; reaching needRight in answerQuiz unlocks directly.
            action.visibility = View.GONE
            // Three fixed option views share one listener, which tells them apart by the clicked
            // view.
            val a = option(); val b = option(); val c = option()
            choices.addView(a); choices.addView(b); choices.addView(c)
            val tickerRef = Ref.ObjectRef<Runnable?>(); val selectedRef = Ref.ObjectRef<CapitalOption?>()
            val click = QuizOverlayAnswerClick(this, title, progress, label, onResult, onFinished, tickerRef, a, b, c,
                choices, options, hint, selectedRef)
            a.setOnClickListener(click); b.setOnClickListener(click); c.setOnClickListener(click)
            QuizOverlayBuildQuestion(this, title, progress, label, onResult, onFinished, tickerRef, a, b, c, choices,
                options, hint, selectedRef).invoke()
        }
    }

    /** 休息倒计时，到点自动关闭。 */
    fun showRest(endAt: Long, onFinished: () -> Unit) {
        // The ticker is kept in its own holder so showRestFinish can remove it by reference.
        val clock = clockScreen("休息一下", "让眼睛歇一歇，时间到了会自动解锁")
        val finished = Ref.BooleanRef(); val ticker = Ref.ObjectRef<Runnable?>()
        ticker.element = QuizOverlayRestTicker(finished, endAt, clock, this, ticker, onFinished)
        handler.post(ticker.element!!)
    }

    /** 宵禁时钟，到点自动关闭。 */
    fun showCurfew(endAt: Long, onFinished: () -> Unit) {
        val clock = clockScreen("到睡觉时间了", "宵禁结束前不能玩，早点休息")
        val finished = Ref.BooleanRef(); val ticker = Ref.ObjectRef<Runnable?>()
        ticker.element = QuizOverlayCurfewTicker(finished, endAt, onFinished, clock, this, ticker)
        handler.post(ticker.element!!)
    }

    /** 标题 + 大号时钟 + 说明，返回时钟。 */
    private fun clockScreen(title: String, note: String): TextView {
        // Replaces any current screen; the clock view is returned empty so the ticker can write
        // the time into it.
        val panel = open()
        panel.addView(text(22f, Color.BLACK).apply { text = title })
        val clock = text(40f, Color.BLACK).apply { gravity = Gravity.CENTER }
        panel.addView(clock)
        panel.addView(text(15f, Color.DKGRAY).apply { text = note })
        return clock
    }

    /** 打开前先等 seconds 秒；等完可以继续，也可以直接离开。 */
    fun showFriction(seconds: Int, onPass: () -> Unit, onLeave: () -> Unit) {
        val panel = open()
        panel.addView(text(22f, Color.BLACK).apply { text = "真的要现在打开吗？" })
        val countdown = text(40f, Color.BLACK).apply { gravity = Gravity.CENTER; text = seconds.toString() }
        panel.addView(countdown)
        val done = Ref.BooleanRef(); val left = Ref.IntRef().apply { element = seconds }
        val pass = button("还要等 $seconds 秒").apply { isEnabled = false; alpha = 0.4f }
        // Both buttons set done and dismiss before calling out, so anything the callback shows is
        // not removed afterwards.
        pass.setOnClickListener { done.element = true; dismiss(); onPass() }
        val leave = button("不玩了，回桌面").apply { setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32)) }
        leave.setOnClickListener { done.element = true; dismiss(); onLeave() }
        panel.addView(pass); panel.addView(leave)
        // The first tick comes one second after opening, while the screen still shows the full
        // seconds value.
        handler.postDelayed(QuizOverlayFrictionTicker(done, this, left, countdown, pass), 1_000L)
    }

    /** 移除遮罩并停掉所有待执行的步骤。 */
    fun dismiss() {
        // Removes every pending callback on the shared handler, not only this screen's, then the
        // window; errors from removeView are ignored.
        handler.removeCallbacksAndMessages(null)
        root?.let { try { wm().removeView(it) } catch (_: Exception) {} }
        root = null
    }

    private fun wm() = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /** 新建全屏遮罩，返回居中的白色面板。 */
    private fun open(): LinearLayout {
        // Keeps at most one overlay window: the old one and its pending steps go first.
        dismiss()
        val panel = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }
        val frame = FrameLayout(ctx).apply {
            setBackgroundColor(Color.argb(0xE6, 0x10, 0x1A, 0x2C))
            // Width MATCH_PARENT (-1), height WRAP_CONTENT (-2), centred, with 20 dp side margins.
            addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply { setMargins(dp(20), 0, dp(20), 0) })
        }
        // -1, -1 fills the screen. TYPE_ACCESSIBILITY_OVERLAY windows can only be added from an
        // accessibility service's context. TRANSLUCENT lets the mostly opaque dark backdrop blend
        // over the app below.
        val lp = WindowManager.LayoutParams(-1, -1, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT)
        wm().addView(frame, lp)
        root = frame
        return panel
    }

    /**
     * Converts dp to pixels, truncating: at density 2.75, dp(24) gives 66.
     */
    private fun dp(v: Int) = (v * ctx.resources.displayMetrics.density).toInt()
    private fun text(size: Float, color: Int) = TextView(ctx).apply {
        textSize = size; setTextColor(color); setPadding(0, dp(4), 0, dp(4))
    }
    private fun button(label: String) = text(17f, Color.WHITE).apply {
        text = label; gravity = Gravity.CENTER; setBackgroundColor(Color.rgb(0x1E, 0x63, 0xC8))
        setPadding(dp(12), dp(12), dp(12), dp(12))
    }
    /**
     * Gray option row; buildQuestion resets the background after the right/wrong colour of the
     * last answer.
     */
    private fun option() = text(17f, Color.BLACK).apply {
        setBackgroundColor(OPTION_BG); setPadding(dp(12), dp(12), dp(12), dp(12))
    }

    /** 抽一题：题库没有就用内置题。 */
    private fun draw(): Question? =
        QuestionStore.next(ctx, avoidId = current?.id)
            ?: BuiltinQuestionBank.forGrade(QuestionStore.effectiveGrade(ctx), QuestionStore.getSubject(ctx))
                .filter { it.id != current?.id }.randomOrNull()

    /** 记一次作答：答题日志、错题本、免费额度、回调。 */
    private fun record(q: Question, correct: Boolean, cb: (Boolean) -> Unit) {
        // The last argument is 0 for a correct answer and 1 for a wrong one; the counters change
        // before cb runs, and answerQuiz reads rightCount right after this returns.
        QuizLog.record(ctx, q.id, q.subject, q.unit, q.isMulti, if (correct) 0 else 1)
        QuizLog.markResult(ctx, q.id, correct)
        MemberStore.countQuestion(ctx)
        answered++
        if (correct) rightCount++
        cb(correct)
    }

    /**
     * Members see their label; others see used/limit for today's free questions.
     */
    private fun quotaLabel(): String =
        if (MemberStore.isMember(ctx)) MemberStore.memberLabel(ctx)
        else "今日免费题 ${MemberStore.freeUsedToday(ctx)}/${MemberStore.FREE_DAILY_LIMIT}"

    companion object {
        private val OPTION_BG = Color.rgb(0xEE, 0xEE, 0xEE)
        private val RIGHT_BG = Color.rgb(0xC8, 0xE6, 0xC9)
        private val WRONG_BG = Color.rgb(0xFF, 0xCD, 0xD2)

        fun buildLayout(panel: LinearLayout, titleView: TextView, subtitleView: TextView, hintView: TextView,
                        actionView: TextView, footer: LinearLayout, statusView: TextView, countView: TextView,
                        overlay: QuizOverlay) {
            titleView.text = "时间到了，答题解锁"
            titleView.setTypeface(null, Typeface.BOLD)
            footer.orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 gives the status text all leftover width, pushing the count
            // to the right end.
            footer.addView(statusView, LinearLayout.LayoutParams(0, -2, 1f))
            footer.addView(countView)
            statusView.text = overlay.quotaLabel()
            panel.addView(titleView); panel.addView(subtitleView); panel.addView(hintView)
            panel.addView(actionView); panel.addView(footer)
        }

        /** 计时模式每秒一步：显示剩余，到 0 解锁按钮。 */
        fun advanceQuiz(overlay: QuizOverlay, remaining: Ref.IntRef, labelView: TextView, text: String,
                        runnableRef: Ref.ObjectRef<Runnable?>, progressBar: ProgressBar, titleView: TextView,
                        subtitleView: TextView, hintView: TextView, actionView: TextView, choices: LinearLayout,
                        options: ArrayList<CapitalOption?>, footerView: TextView, nextRef: Ref.ObjectRef<Runnable?>) {
            // Example: left = 125 shows "2:05"; with max 300 the bar shows 175.
            val left = remaining.element
            labelView.text = String.format("%s %d:%02d", text, left / 60, left % 60)
            progressBar.progress = progressBar.max - left
            if (left > 0) {
                remaining.element = left - 1
                // Re-posts this same ticker one second later; if the holder is null, the countdown
                // simply stops.
                overlay.handler.postDelayed(runnableRef.element ?: return, 1_000L)
                return
            }
            // Reached zero: unlock, cancel any pending question step, clear the options and turn
            // the button on.
            overlay.unlocked = true
            nextRef.element?.let { overlay.handler.removeCallbacks(it) }
            choices.removeAllViews(); options.clear()
            titleView.text = "时间到，可以继续了"
            subtitleView.text = ""
            hintView.text = "点下面的按钮回到刚才的应用"
            footerView.text = "本次答 ${overlay.answered} 道，对 ${overlay.rightCount} 道"
            actionView.text = "继续使用"
            actionView.isEnabled = true; actionView.alpha = 1f
        }

        /** 计时模式出一题：每个选项一行。 */
        fun showQuestion(overlay: QuizOverlay, runnableRef: Ref.ObjectRef<Runnable?>, titleView: TextView,
                         progressBar: ProgressBar, subtitleView: TextView, hintView: TextView, footerView: TextView,
                         actionView: TextView, choices: LinearLayout, options: ArrayList<CapitalOption?>,
                         statusView: TextView, nextRef: Ref.ObjectRef<Runnable?>) {
            // Posted steps can run after the unlock; this stops them from redrawing a question.
            if (overlay.unlocked) return
            choices.removeAllViews(); options.clear()
            statusView.text = overlay.quotaLabel()
            // With the free quota used up no question is drawn, but the countdown keeps running
            // and still unlocks.
            if (!MemberStore.canAskQuestion(overlay.ctx)) {
                subtitleView.text = "今天的 ${MemberStore.FREE_DAILY_LIMIT} 道免费题已用完"
                hintView.text = "开通会员可以继续答题；倒计时结束也会解锁"
                return
            }
            // With no question available nothing further is posted; only the countdown moves on.
            val q = overlay.draw() ?: return
            overlay.current = q
            subtitleView.text = q.content
            hintView.text = "选一个答案"
            // A fresh builder per question, shared by all its rows: it stays empty until the first
            // tap, so handleOptionTap accepts one tap per question.
            val answer = StringBuilder()
            // Records the answer now; the result screen follows 1.2 s later.
            val onAnswered: (Boolean) -> Unit = { correct ->
                overlay.record(q, correct, overlay.onResult)
                overlay.handler.postDelayed(QuizOverlayShowResult(overlay, runnableRef, titleView, progressBar,
                    subtitleView, hintView, footerView, actionView, choices, options, statusView, nextRef), 1_200L)
            }
            // Letters follow the option index: the third option gets 'C'.
            q.options.forEachIndexed { i, s ->
                val opt = CapitalOption('A' + i, s, i)
                options.add(opt)
                val row = overlay.option().apply { text = "${opt.letter}. ${opt.text}" }
                row.setOnClickListener(QuizOverlayOptionClick(row, s, answer, hintView, q.isCorrect(setOf(i)), choices,
                    onAnswered, overlay))
                choices.addView(row)
            }
        }

        fun handleOptionTap(optionView: TextView, optionText: String, answerBuilder: StringBuilder,
                            feedbackView: TextView, correct: Boolean, choices: LinearLayout,
                            onAnswered: (correct: Boolean) -> Unit, overlay: QuizOverlay, clicked: View?) {
            // 每题只认第一次点击
            if (answerBuilder.isNotEmpty() || overlay.unlocked) return
            answerBuilder.append(optionText)
            // Every row is disabled so the answer cannot change while the result is pending.
            for (i in 0 until choices.childCount) choices.getChildAt(i).isEnabled = false
            optionView.setBackgroundColor(if (correct) RIGHT_BG else WRONG_BG)
            feedbackView.text = if (correct) "答对了！" else "答错了，你选的是「$optionText」"
            onAnswered(correct)
        }

        /** 计时模式显示结果，然后出下一题。 */
        fun showResult(overlay: QuizOverlay, runnableRef: Ref.ObjectRef<Runnable?>, titleView: TextView,
                       progressBar: ProgressBar, subtitleView: TextView, hintView: TextView, footerView: TextView,
                       actionView: TextView, choices: LinearLayout, options: ArrayList<CapitalOption?>,
                       statusView: TextView, nextRef: Ref.ObjectRef<Runnable?>) {
            // The countdown may unlock during the 1.2 s delay; then the result is not shown.
            if (overlay.unlocked) return
            // Example: answerIndexes [1, 3] shows "B. …、D. …"; an index outside options shows the
            // letter with empty text.
            overlay.current?.let { q ->
                hintView.text = "正确答案：" + q.answerIndexes.joinToString("、") { "${'A' + it}. ${q.options.getOrElse(it) { "" }}" }
            }
            footerView.text = "已答 ${overlay.answered} 道，对 ${overlay.rightCount} 道"
            // Next question 1.5 s after the result, so a full cycle is tap → 1.2 s → answer shown
            // → 1.5 s → new question.
            nextRef.element?.let { overlay.handler.postDelayed(it, 1_500L) }
        }

        /** 计题模式出一题：A、B、C 三个选项（含正确答案）。 */
        fun buildQuestion(overlay: QuizOverlay, titleView: TextView, progressBar: ProgressBar, labelView: TextView,
                          onResult: (correct: Boolean) -> Unit, onFinished: () -> Unit,
                          tickerRef: Ref.ObjectRef<Runnable?>, choiceA: TextView, choiceB: TextView,
                          choiceC: TextView, choices: LinearLayout, options: ArrayList<CapitalOption?>,
                          hintView: TextView, selectedRef: Ref.ObjectRef<CapitalOption?>) {
            if (overlay.unlocked) return
            // Clearing the selection lets answerQuiz accept a tap again.
            selectedRef.element = null
            options.clear()
            progressBar.progress = overlay.rightCount
            labelView.text = "还需答对 ${overlay.needRight - overlay.rightCount} 道"
            // Free quota used up: no question, the quiz counts as passed and onFinished is posted
            // 1.5 s later; a dismiss before then cancels it.
            if (!MemberStore.canAskQuestion(overlay.ctx)) {
                // 免费题用完：不出题，直接放行
                choices.visibility = View.GONE
                titleView.text = "今天的 ${MemberStore.FREE_DAILY_LIMIT} 道免费题已用完"
                hintView.text = "这次直接放行，开通会员可以继续答题"
                overlay.unlocked = true
                overlay.handler.postDelayed({ onFinished() }, 1_500L)
                return
            }
            // With no question the options list is left cleared, so taps find no option and are
            // ignored.
            val q = overlay.draw() ?: return
            overlay.current = q
            titleView.text = q.content
            hintView.text = "选一个答案"
            val right = q.answerIndexes.take(1)
            // Example: 4 options with answer [2]; wrong [0, 1, 3] shuffles to [3, 0, 1], giving
            // [2, 3, 0], shuffled again so the right answer's letter varies.
            val picked = (right + q.options.indices.filter { it !in q.answerIndexes }.shuffled()).take(3).shuffled()
            listOf(choiceA, choiceB, choiceC).forEachIndexed { k, v ->
                val opt = picked.getOrNull(k)?.let { CapitalOption('A' + k, q.options[it], it) }
                options.add(opt)
                v.text = opt?.let { "${it.letter}. ${it.text}" } ?: ""
                v.visibility = if (opt == null) View.GONE else View.VISIBLE
                v.setBackgroundColor(OPTION_BG)
            }
        }

        /** 计题模式判一次点击；答对够数就放行，否则稍后出下一题。 */
        fun answerQuiz(overlay: QuizOverlay, titleView: TextView, progressBar: ProgressBar, labelView: TextView,
                       onResult: (correct: Boolean) -> Unit, onFinished: () -> Unit,
                       tickerRef: Ref.ObjectRef<Runnable?>, choiceA: TextView, choiceB: TextView, choiceC: TextView,
                       choices: LinearLayout, options: ArrayList<CapitalOption?>, hintView: TextView,
                       selectedRef: Ref.ObjectRef<CapitalOption?>, clicked: View?) {
            // A second tap before the next question is built, or any tap after the unlock, is
            // ignored.
            if (selectedRef.element != null || overlay.unlocked) return
            val views = listOf(choiceA, choiceB, choiceC)
            // A view not among the three gives -1, getOrNull returns null and the tap is dropped.
            val k = views.indexOf(clicked)
            val opt = options.getOrNull(k) ?: return
            val q = overlay.current ?: return
            // Set before recording, so the answer is locked in even if another tap arrives.
            selectedRef.element = opt
            val correct = q.isCorrect(setOf(opt.index))
            overlay.record(q, correct, onResult)
            views[k].setBackgroundColor(if (correct) RIGHT_BG else WRONG_BG)
            progressBar.progress = overlay.rightCount
            // Example: needRight 3 after the third correct answer leaves 0 and unlocks; wrong
            // answers never lower the count, so attempts are unlimited.
            val left = overlay.needRight - overlay.rightCount
            labelView.text = "还需答对 ${left.coerceAtLeast(0)} 道"
            if (left <= 0) {
                overlay.unlocked = true
                hintView.text = "答对够了，解锁！"
                // Called directly rather than posted, so the caller can dismiss this screen at
                // once.
                onFinished()
                return
            }
            // The first displayed option that is correct on its own supplies the letter shown
            // after a wrong answer.
            val rightOpt = options.firstOrNull { it != null && q.isCorrect(setOf(it.index)) }
            hintView.text = if (correct) "答对了！" else "答错了，正确答案是 ${rightOpt?.letter ?: '—'}"
            // The rebuild is kept in tickerRef and posted 1.2 s later, giving time to see the
            // colouring.
            tickerRef.element = Runnable {
                QuizOverlayBuildQuestion(overlay, titleView, progressBar, labelView, onResult, onFinished, tickerRef,
                    choiceA, choiceB, choiceC, choices, options, hintView, selectedRef).invoke()
            }.also { overlay.handler.postDelayed(it, 1_200L) }
        }

        /**
         * Marks the rest screen finished and cancels its ticker; onFinished runs after the window
         * is gone.
         */
        fun showRestFinish(finished: Ref.BooleanRef, ticker: Ref.ObjectRef<Runnable?>, overlay: QuizOverlay,
                           onFinished: () -> Unit, fromAd: Boolean) {
            finished.element = true
            ticker.element?.let { overlay.handler.removeCallbacks(it) }
            overlay.dismiss()
            onFinished()
        }

        /**
         * Same closing steps for the curfew screen, with no callback.
         */
        fun showCurfewClose(finished: Ref.BooleanRef, ticker: Ref.ObjectRef<Runnable?>, overlay: QuizOverlay) {
            finished.element = true
            ticker.element?.let { overlay.handler.removeCallbacks(it) }
            overlay.dismiss()
        }
    }
}
