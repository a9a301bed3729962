/*
 * Plays the Dart side against MainActivity under Robolectric so that one channel call can be run
 * by hand. The helpers, which the tests share, deliver a call and drain the main looper, fake
 * installed share apps, write attachments into the cache, play the user's pick in a chooser and
 * unpack a chooser's targets. run takes every input from system properties and prints each effect
 * of the call.
 */
package com.rallevel

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The replies that the Dart side reads from one channel call. */
class Reply : MethodChannel.Result {
    /**
     * Grows by one entry per answer, across calls; an empty list means the handler has not
     * answered yet, as with a share that waits for the pick.
     */
    val values = ArrayList<String>()
    /**
     * Stored through string templating, so a Unit result reads "kotlin.Unit" and null reads
     * "null", which is what the tests compare against.
     */
    override fun success(result: Any?) { values += "$result" }
    override fun notImplemented() { values += "notImplemented" }
}

/** Sends [method] with [arguments] on the channel that [activity] registered, as the Dart side does. */
fun send(activity: MainActivity, method: String, arguments: Map<String, Any?> = emptyMap(), reply: Reply = Reply()): Reply {
    activity.flutterEngine.dartExecutor.binaryMessenger
        .send("beingRD.flutter.io/contacts", MethodCall(method, arguments), reply)
    // Runs whatever the handler posted to the main looper, so replies, started activities and
    // toasts are in place when send returns.
    shadowOf(Looper.getMainLooper()).idle()
    return reply
}

/** Installs an app that takes ACTION_SEND of any type, as a device with that app would have. */
fun installShareApp(context: Context, packageName: String) {
    // pick reports a component of the same form, <package>.Share.
    val component = ComponentName(packageName, "$packageName.Share")
    shadowOf(context.packageManager).addActivityIfNotPresent(component)
    shadowOf(context.packageManager)
        .addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SEND).apply { addDataType("*/*") })
}

/** Writes each of [names] in the app's cache folder, as the Dart side's downloads would be; gives their paths. */
fun attachments(context: Context, names: List<String>): MutableList<String> =
    names.map { File(context.cacheDir, it).apply { writeText(it) }.path }.toMutableList()

/** Does the user's part in a chooser: picks [packageName], which the chooser reports to the app. */
fun pick(chooser: Intent, context: Context, packageName: String) {
    // Fails with a NullPointerException when the chooser carries no result sender, as the one from
    // shareProductsImages does.
    val sender = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER, IntentSender::class.java)!!
    val chosen = Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName(packageName, "$packageName.Share"))
    // The chosen intent is filled into the sender's intent, so its receiver reads
    // EXTRA_CHOSEN_COMPONENT from it.
    sender.sendIntent(context, 0, chosen, null, null)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The intents that a chooser offers: its target and the other, initial ones. */
fun targets(chooser: Intent): List<Intent> =
    listOf(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!) +
        chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java).orEmpty()

/**
 * The start: plays the Dart side for one call, taken from system properties (see the README), and
 * prints what the app answers and does.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide {

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        System.getProperty("apps")?.split(",")?.forEach { installShareApp(activity, it) }
        val arguments = HashMap<String, Any?>()
        for (key in listOf("text", "description", "sharePackageName")) {
            System.getProperty(key)?.let { arguments[key] = it }
        }
        System.getProperty("attachments")?.let { arguments["attachments"] = attachments(activity, it.split(",")) }
        // Drops the logs of the activity's setup, so only those caused by the call are printed.
        ShadowLog.clear()
        val reply = send(activity, System.getProperty("method")!!, arguments)
        println("reply: ${reply.values.ifEmpty { "none yet" }}")
        // Each nextStartedActivity read removes one intent and gives null when none is left, which
        // ends the sequence.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.toList()
        started.forEach { println("started: ${describe(it, "  ")}") }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        ShadowLog.getLogs().forEach { println("log ${it.tag}: ${it.msg}") }
        System.getProperty("pick")?.let { packageName ->
            pick(started.single { it.action == Intent.ACTION_CHOOSER }, activity, packageName)
            // The tests show the pick's reply reaching the channel only once the activity resumes.
            controller.pause().resume()
            println("reply after the pick: ${reply.values}")
        }
    }

    // Recursive: a chooser's targets are described with two more spaces of indent, and joining on
    // a newline plus indent keeps nested lines aligned.
    private fun describe(intent: Intent, indent: String): String {
        val lines = mutableListOf("${intent.action} data=${intent.data} package=${intent.`package`} type=${intent.type}")
        intent.getStringExtra(Intent.EXTRA_TEXT)?.let { lines += "text=$it" }
        intent.getStringExtra(Intent.EXTRA_SUBJECT)?.let { lines += "subject=$it" }
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { lines += "stream=$it" }
        if (intent.action == Intent.ACTION_CHOOSER) {
            lines += "title=${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}"
            targets(intent).forEach { lines += "target: ${describe(it, "$indent  ")}" }
        }
        return lines.joinToString("\n$indent")
    }
}
