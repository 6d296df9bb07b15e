/*
 * Shared helpers for the Robolectric tests. They give access to the application, drive the main
 * looper, and walk a view tree to find text. They also connect the accessibility service and feed
 * it window events, read the question a quiz screen shows, and provide StandIn, which launches a
 * local server process once per test JVM. Robolectric runs posted work only when a test idles the
 * main looper, so results posted from background threads need waitFor.
 */
package com.melbetix.kidsguard

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.melbetix.kidsguard.data.BuiltinQuestionBank
import com.melbetix.kidsguard.data.Question
import com.melbetix.kidsguard.service.AppWatcherService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.time.Duration

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * idleFor moves the looper's clock forward by ms and runs every task due by then; with the default
 * 0 it runs only what is already due.
 */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until [done] holds, for work that background threads post back. */
fun waitFor(what: String, done: () -> Boolean) {
    // Up to 150 rounds of idling plus a real 100 ms sleep, so about 15 s before failing; the check
    // comes after idle so a result just posted counts.
    repeat(150) { idle(); if (done()) return; Thread.sleep(100) }
    throw AssertionError("timed out waiting for $what")
}

/**
 * Depth-first, parents before children: a layout holding two TextViews gives [layout, first,
 * second].
 */
fun View.tree(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).tree() } else listOf(this)

/**
 * Buttons and EditTexts are TextViews too, so their texts are included, one per line.
 */
fun View.texts(): String = tree().filterIsInstance<TextView>().joinToString("\n") { it.text }

/**
 * Matches the whole text exactly; first() throws NoSuchElementException when no view has it.
 */
fun View.byText(t: String): TextView = tree().filterIsInstance<TextView>().first { it.text.toString() == t }

/** Connects the accessibility service as the system does. */
fun connect(): AppWatcherService {
    val svc = Robolectric.setupService(AppWatcherService::class.java)
    // onServiceConnected is protected, so it is called by reflection, as the system would after
    // binding.
    AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
    return svc
}

/**
 * Sends a window-state change as if pkg's window came to the front; the class defaults to
 * "<pkg>.Main", and text is added to the event only when given.
 */
fun AppWatcherService.open(pkg: String, cls: String = "$pkg.Main", text: String? = null) {
    onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
        packageName = pkg; className = cls; text?.let { this.text.add(it) }
    })
}

/**
 * True if the service asked for the HOME action at any time since it was set up, because the
 * shadow keeps every global action performed.
 */
fun AppWatcherService.wentHome() = AccessibilityService.GLOBAL_ACTION_HOME in shadowOf(this).globalActionsPerformed

/** The question a quiz screen shows. */
fun View.shownQuestion(): Question {
    val texts = texts().lines()
    // Only built-in questions are matched, by content equal to a whole line of screen text;
    // first() throws when none is shown.
    return BuiltinQuestionBank.questions.first { it.content in texts }
}

/** The visible option view of [q] that is right (or wrong). */
fun View.option(q: Question, right: Boolean): TextView =
    tree().filterIsInstance<TextView>().first { v ->
        v.visibility == View.VISIBLE && q.options.indices.any { i ->
            v.text.endsWith(". " + q.options[i]) && q.isCorrect(setOf(i)) == right
        }
    }

/** The stand-in server of stubs/, started once for the test JVM on the port the build sets. */
object StandIn {
    /**
     * The port comes from the standin.port system property, 18765 when it is unset.
     */
    val port = System.getProperty("standin.port", "18765").toInt()
    val data = File("target/standin")

    fun start() {
        // If anything already accepts connections on the port, nothing is started, so later calls
        // in the same JVM reuse the first server.
        if (up()) return
        data.mkdirs()
        // Copies every file of stubs/server/data into target/standin, overwriting; listFiles() is
        // null and fails here when the folder is absent.
        File("stubs/server/data").listFiles()!!.forEach { it.copyTo(File(data, it.name), true) }
        // target/update.apk must already exist; it is served under the name kidsguard.apk.
        File("target/update.apk").copyTo(File(data, "kidsguard.apk"), true)
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Runs the single Java source file with the test JVM's own launcher, passing the port and
        // the data folder; inheritIO shows its output with the tests'.
        val p = ProcessBuilder(java, "stubs/server/KidsGuardServer.java", "$port", data.path).inheritIO().start()
        // Kills the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Polls up to 150 times at 200 ms, about 30 s, before giving up.
        repeat(150) { if (up()) return; Thread.sleep(200) }
        error("stand-in server did not start")
    }

    /**
     * The server counts as up once a TCP connection to the port succeeds.
     */
    private fun up() = try { Socket("127.0.0.1", port).close(); true } catch (e: IOException) { false }

    /**
     * Plain HTTP GET returning the body; it throws on a connection failure or an error status.
     */
    fun get(path: String) = URL("http://127.0.0.1:$port$path").readText()
}
