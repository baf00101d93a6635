package com.torlatro

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import com.torlatro.activities.MainActivity
import com.torlatro.activities.TVMainActivity
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app here, with Robolectric as its host; not a test. AndroidHost plays the system's
 * part, the main looper runs in real time, the screen is printed after each change, and the
 * user's input comes as lines on stdin.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        val host = if (System.getProperty("launcher.tv") == "true") {
            AndroidHost(TVMainActivity::class.java, tv = true)
        } else {
            AndroidHost(MainActivity::class.java)
        }
        val input = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { input.put(it) }
            input.put("quit")
        }
        println("Commands: type <view id> <text>, click <view id>, back, shot <file.png>, quit")
        var shown = ""
        var last = System.currentTimeMillis()
        while (!host.activity.isFinishing) {
            val line = input.poll()
            if (line != null && !command(host, line)) return
            val now = System.currentTimeMillis()
            host.step(now - last)
            last = now
            val screen = screen(host)
            if (screen != shown) println(screen)
            shown = screen
            Thread.sleep(50)
        }
        println("The app has closed.")
    }

    private fun command(host: AndroidHost<*>, line: String): Boolean {
        val words = line.trim().split(" ", limit = 3)
        val id = host.activity.resources.getIdentifier(words.getOrElse(1) { "" }, "id", host.app.packageName)
        val found = host.activity.findViewById<View>(id) != null
        when {
            words[0] == "type" && found -> host.type(id, words.getOrElse(2) { "" })
            words[0] == "click" && found -> host.click(id)
            words[0] == "back" -> host.activity.onBackPressed()
            words[0] == "shot" && words.size > 1 -> shot(host, File(words[1]))
            words[0] == "quit" -> return false
            else -> println("Not done: $line (no such command, or no such view on the screen)")
        }
        return true
    }

    private fun screen(host: AndroidHost<*>): String {
        val lines = mutableListOf("== ${host.fragment?.javaClass?.simpleName}")
        fun walk(view: View) {
            if (!view.isShown) return
            val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) + ": " else ""
            when (view) {
                is WebView -> lines += "${name}showing ${shadowOf(view).lastLoadedUrl}"
                is ViewGroup -> (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
                is TextView -> lines += name + view.text
                is ProgressBar -> lines += "(working)"
            }
        }
        walk(host.activity.findViewById(R.id.main_frame)!!)
        if (ShadowToast.shownToastCount() > 0) lines += "Toast ${ShadowToast.shownToastCount()}: ${ShadowToast.getTextOfLatestToast()}"
        return lines.joinToString("\n")
    }

    private fun shot(host: AndroidHost<*>, file: File) {
        val root = host.activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $file")
    }
}

fun main(args: Array<String>) {
    System.setProperty("launcher.tv", (args.firstOrNull() == "tv").toString())
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
