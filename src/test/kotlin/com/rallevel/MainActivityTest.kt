/*
 * Checks each channel method of MainActivity under Robolectric by sending it as the Dart side
 * would, then asserting the reply strings and the intents, toasts and logs that follow. start
 * gives every test a freshly set-up activity, and install adds only the share apps that a test
 * names, so targets and toasts depend on that test alone. Replies are kept as strings, so a Unit
 * answer reads "kotlin.Unit" and a withheld answer leaves the list empty.
 */
package com.rallevel

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Kept so that the pick tests can pause and resume the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
    }

    /**
     * Pops the next launched intent and gives null once none is left, so each call uses up one
     * intent and a null proves that nothing more was started.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    private fun install(vararg packageNames: String) = packageNames.forEach { installShareApp(activity, it) }

    @Test
    fun startRegistersTheChannelThatAnswersCheckStoragePermission() {
        // Passes only if start's setup registered the handler, since the stub messenger answers an
        // unknown channel with notImplemented.
        assertEquals(listOf("wait"), send(activity, "checkStoragePermission").values)
    }

    @Test
    fun makeCallCallsTheNumber() {
        assertEquals(listOf("kotlin.Unit"), send(activity, "makeCall", mapOf("text" to "+15551234")).values)
        val call = started()!!
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals(Uri.parse("tel:+15551234"), call.data)
    }

    @Test
    fun makeCallWithoutTextThrowsBeforeAnyReply() {
        val reply = Reply()
        // The stub channel lets the handler's exception reach the caller; the empty reply and the
        // missing intent show that the handler failed before it replied or started a call.
        assertThrows(NullPointerException::class.java) { send(activity, "makeCall", reply = reply) }
        assertTrue(reply.values.isEmpty())
        assertNull(started())
    }

    @Test
    fun checkForUpdateRepliesWaitAndLogsPlayCoresFailure() {
        assertEquals(listOf("wait"), send(activity, "checkForUpdate").values)
        // Play Core's update check fails under Robolectric; the test pins the exact failure text
        // that is logged.
        assertTrue(ShadowLog.getLogsForTag("AppUpdateInfo").any { it.msg.contains("onFailure -> Install Error(-9)") })
    }

    @Test
    fun shareProductsDescriptionFormatsTheTextForEachListedApp() {
        // com.other resolves as a share app but is not listed by the activity, so it gets no
        // target.
        install("com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger", "com.other")
        // Worked case: for WhatsApp, strong becomes *, em becomes _ and s becomes ~, while u and
        // the pre tags are dropped; Telegram keeps only the text.
        val description = "<u>Hi</u> <strong>Sale</strong> <em>now</em> <s>old</s> " +
            "<pre class=\"ql-syntax\" spellcheck=\"false\">code</pre>"
        assertEquals(listOf("kotlin.Unit"), send(activity, "shareProductsDescription", mapOf("description" to description)).values)
        val chooser = started()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val texts = targets(chooser).associate { it.`package` to it.getStringExtra(Intent.EXTRA_TEXT) }
        assertEquals(
            mapOf(
                "com.whatsapp" to "Hi *Sale* _now_ ~old~ code",
                "com.whatsapp.w4b" to "Hi *Sale* _now_ ~old~ code",
                "org.telegram.messenger" to "Hi Sale now old code"
            ),
            texts
        )
        // The type stays text/html although the text carries no tags.
        assertTrue(targets(chooser).all { it.action == Intent.ACTION_SEND && it.type == "text/html" })
    }

    @Test
    fun shareProductsDescriptionWithAnEmptyDescriptionSendsNoText() {
        install("com.whatsapp")
        send(activity, "shareProductsDescription", mapOf("description" to ""))
        // An empty description leaves EXTRA_TEXT out entirely rather than sending an empty string.
        assertFalse(targets(started()!!).single().hasExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareProductsDescriptionToastsOnlyWhenTextAppsExistButNoneIsListed() {
        // With no share app at all there is no toast; with only an unlisted app the toast shows
        // and no chooser starts.
        send(activity, "shareProductsDescription", mapOf("description" to "x"))
        assertNull(ShadowToast.getTextOfLatestToast())
        install("com.other")
        send(activity, "shareProductsDescription", mapOf("description" to "x"))
        assertEquals("No apps to share !", ShadowToast.getTextOfLatestToast())
        assertNull(started())
    }

    @Test
    fun shareWithImagesOffersContentUrisAndReportsThePickOnce() {
        install("com.whatsapp", "org.telegram.messenger", "com.other")
        val arguments = mapOf("description" to "<strong>Sale</strong>", "attachments" to attachments(activity, listOf("a.jpg", "b.png")))
        val reply = send(activity, "shareProductsDescriptionWithImages", arguments)
        // No reply yet: the answer waits for the user's pick.
        assertTrue(reply.values.isEmpty())
        val chooser = started()!!
        // Cache files come out as content URIs of the com.rallevel.fileprovider authority under
        // its cache root.
        val uris = listOf("a.jpg", "b.png").map { Uri.parse("content://com.rallevel.fileprovider/cache/$it") }
        assertEquals(setOf("com.whatsapp", "org.telegram.messenger"), targets(chooser).map { it.`package` }.toSet())
        for (target in targets(chooser)) {
            assertEquals(Intent.ACTION_SEND_MULTIPLE, target.action)
            assertEquals(uris, target.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java))
        }
        pick(chooser, activity, "com.whatsapp")
        controller.pause().resume()
        assertEquals(listOf("Package:com.whatsapp"), reply.values)
        // A second resume adds nothing, so the pick is reported once.
        controller.pause().resume()
        assertEquals(listOf("Package:com.whatsapp"), reply.values)
    }

    // FileProvider keeps its roots in a static cache that outlives each test's folders, so only the
    // test above hands out URIs; with no attachments the stream is empty.
    @Test
    fun shareProductsImagesStartsTheChooserWithoutThePickReceiver() {
        install("com.whatsapp")
        assertEquals(listOf("kotlin.Unit"), send(activity, "shareProductsImages", mapOf("attachments" to mutableListOf<String>())).values)
        val chooser = started()!!
        val target = targets(chooser).single()
        assertEquals(Intent.ACTION_SEND_MULTIPLE, target.action)
        assertTrue(target.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.isEmpty())
        // With neither a result sender nor a registered receiver, nothing reports a pick, and the
        // reply comes at once.
        assertFalse(chooser.hasExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER))
        assertTrue(shadowOf(activity.application).registeredReceivers.isEmpty())
        val withoutDescription = mapOf("description" to "", "attachments" to mutableListOf<String>())
        // With an empty description, the images method also replies at once, unlike the test
        // above, where the reply waited for the pick.
        assertEquals(listOf("kotlin.Unit"), send(activity, "shareProductsDescriptionWithImages", withoutDescription).values)
    }

    @Test
    fun shareToSpecificPackageSendsTheTextFormattedForThatApp() {
        // u is dropped for both apps, while strong and s become * and ~ only for WhatsApp.
        for ((packageName, text) in listOf("com.whatsapp" to "*Sale* ~old~", "org.telegram.messenger" to "Sale old")) {
            val arguments = mapOf("description" to "<u><strong>Sale</strong></u> <s>old</s>", "sharePackageName" to packageName)
            assertEquals(listOf("kotlin.Unit"), send(activity, "shareProductsDescriptionToSpecificPackage", arguments).values)
            val intent = started()!!
            assertEquals(Intent.ACTION_SEND, intent.action)
            assertEquals(packageName, intent.`package`)
            assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun openFolderShowsTheDownloads() {
        assertEquals(listOf("kotlin.Unit"), send(activity, "openFolder").values)
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started()!!.action)
    }

    @Test
    fun anyOtherMethodIsNotImplemented() {
        assertEquals(listOf("notImplemented"), send(activity, "deleteEverything").values)
    }
}
