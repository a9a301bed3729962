/*
 * Connects a Flutter method channel to native Android actions: placing a call, sharing text or
 * files to three fixed messaging package names, opening the Downloads view, and checking for
 * in-app updates through Play Core. configureFlutterEngine installs a handler that dispatches on
 * the method name, and every call first overwrites pendingResult. When files are shared with a
 * description, the chooser reports the user's pick through a PendingIntent broadcast to
 * shareReceiver, which stores the package in chosenPackageName. The next onResume answers
 * pendingResult with "Package:<name>" and clears the field. checkForUpdate queries
 * AppUpdateManager asynchronously, and its success callback hands the info to handleUpdateInfo,
 * which starts the update flow.
 */
package com.rallevel

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.StrictMode
import android.text.Html
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.tasks.Task

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import java.io.File

class MainActivity: FlutterActivity() {

    /**
     * Acts only when an update is available, preferring an immediate flow (request code 11) over a
     * flexible one (request code 12); if neither type is allowed, nothing happens and nothing is
     * sent back to Flutter.
     */
    private fun handleUpdateInfo(
        updateManager: AppUpdateManager,
        activity: MainActivity,
        appUpdateInfo: AppUpdateInfo
    ) {

        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
            Log.d("AppUpdateInfo ", " UPDATE_AVAILABLE -> $appUpdateInfo")
            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                try {
                    Log.d("AppUpdateInfo ", "startUpdateFlowForResult")
                    // startUpdateFlowForResult can throw SendIntentException; the catch only logs
                    // it, so the flow silently does not start.
                    updateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.IMMEDIATE,
                        activity,
                        immediateUpdateRequestCode
                    )
                } catch (e: IntentSender.SendIntentException) {
                    Log.d("AppUpdateInfo ", "startUpdateFlowForResult exception ${e.localizedMessage}")
                    e.printStackTrace()
                }
            } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                try {
                    Log.d("AppUpdateInfo ", "startUpdateFlowForResult")
                    updateManager.startUpdateFlowForResult(
                        appUpdateInfo,
                        AppUpdateType.FLEXIBLE,
                        activity,
                        flexibleUpdateRequestCode
                    )
                } catch (e: IntentSender.SendIntentException) {
                    Log.d("AppUpdateInfo ", "startUpdateFlowForResult exception ${e.localizedMessage}")
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The failure is only logged; the Flutter caller already received "wait" and gets no further
     * signal.
     */
    private fun onUpdateFailure(e: Exception) {
        Log.d("AppUpdateInfo", "  onFailure -> ${e.localizedMessage}")
    }

    /**
     * Storing result in pendingResult before dispatching lets onResume answer the most recent call
     * later. Each "!!" on an argument throws NullPointerException inside the handler when Dart
     * omits that argument.
     */
    private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {

        activity.pendingResult = result

        if (call.method == "makeCall") {
            activity.sharedText = call.argument("text")!!
            activity.dialNumber(activity.sharedText)
            // Unit.toString() is the string "kotlin.Unit", which Flutter receives as the success
            // value for fire-and-forget actions.
            result.success(Unit.toString())
        } else if(call.method == "checkForUpdate") {
            activity.checkForUpdate()
            // "wait" is returned before the update check finishes; its outcome never travels back
            // through this result.
            result.success("wait")
        } else if(call.method == "checkStoragePermission") {
            // No native work is done here; the call is only acknowledged with "wait".
            result.success("wait")
        } else if(call.method == "shareProductsDescription") {
           val description = call.argument<String>("description")!!
            activity.sharedText = description
            activity.shareDescriptionToApps(description)
            result.success(Unit.toString())
        } else if(call.method == "shareProductsDescriptionWithImages") {
            val description = call.argument<String>("description")!!
            activity.sharedText = description
            val listOfFilePath: MutableList<String> = call.argument("attachments")!!
            // With a non-empty description this call is left unanswered here, and onResume later
            // completes it with "Package:<picked package>".
            activity.shareFilesToApps(activity.sharedText, listOfFilePath)
            // Without a description no pick is reported, so onResume never answers this call.
            if (activity.sharedText.isEmpty()) result.success(Unit.toString())
        } else if(call.method == "shareProductsImages") {
            val listOfFilePath: MutableList<String> = call.argument("attachments")!!
            // An empty description means no pick callback is set up, so the call is answered at
            // once.
            activity.shareFilesToApps("", listOfFilePath)
            result.success(Unit.toString())
        } else if(call.method == "shareProductsDescriptionToSpecificPackage") {
            val description = call.argument<String>("description")!!
            activity.sharedText = description
            val sharePackageName: String = call.argument("sharePackageName")!!
            activity.shareToSpecificPackage(activity.sharedText, sharePackageName)
            result.success(Unit.toString())
        } else if(call.method == "openFolder") {
            activity.openDownloadsFolder()
            result.success(Unit.toString())
        } else {
            // Any method name not matched above is reported to Dart as not implemented.
            result.notImplemented()
        }
    }

    // Launching call intent.
    private fun dialNumber(text: String) {
        // ACTION_CALL places the call directly instead of opening the dialer; it needs the
        // CALL_PHONE permission at runtime, otherwise startActivity throws SecurityException. The
        // text is appended after "tel:" unescaped.
        val intent = Intent(Intent.ACTION_CALL)
        intent.data = Uri.parse("tel:${text}")
        startActivity(intent)
    }

    /**
     * Builds one explicit ACTION_SEND per installed activity of the three accepted packages and
     * offers them together in a single chooser.
     */
    private fun shareDescriptionToApps(description: String) {
        Log.d("MainActivty", "shareProductsDescription :: ${description}")
        val targetedShareIntents: MutableList<Intent> = ArrayList()
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        // Underline and code-block tags are removed for every target before the per-package markup
        // step. For example, "<u>a</u>" becomes "a".
        val cleanedDescription = description.replace("<u>","").replace("</u>","").replace("<pre class=\"ql-syntax\" spellcheck=\"false\">","").replace("</pre>","")
        //Fetch all installed apps that can receive plain text
        val resInfo = packageManager.queryIntentActivities(shareIntent, 0)
        // If no activity accepts text/plain, the method returns without showing a toast or a
        // chooser.
        if (resInfo.isNotEmpty()) {
            for (resolveInfo in resInfo) {
                val packageName = resolveInfo.activityInfo.packageName

                //Only Telegram, WhatsApp and WhatsApp Business are offered.
                if (packageName == "org.telegram.messenger"
                    || packageName == "com.whatsapp" ||
                    packageName == "com.whatsapp.w4b"
                ) {
                    //Add the formatted text to the Intent and share
                    val intent = Intent(Intent.ACTION_SEND)
                    intent.type = "text/html"

                    // An empty description still adds the targeted intent, just without
                    // EXTRA_TEXT.
                    if (description.isNotEmpty()) {
                        // Telegram gets the tags stripped; WhatsApp gets its own markup for italic, strike and bold.
                        val formattedDescription: String
                        // Tracing "<strong>Hi</strong>": the first package name gets "Hi", and the
                        // other two get " *Hi* ".
                        if(packageName == "org.telegram.messenger") {
                            formattedDescription = cleanedDescription.replace("<em>", "").replace("</em>", "").replace("<s>" , "")
                                .replace("</s>", "").replace("</strong>", "").replace("<strong>", "")
                        }else{
                            formattedDescription = cleanedDescription.replace("<em>", "_").replace("</em>", "_").replace("<s>" , "~")
                                .replace("</s>", "~").replace("</strong>", "* ").replace("<strong>", " *")
                        }
                        // Prefixing with "" turns the Spanned from Html.fromHtml into a plain
                        // String, so any remaining HTML tags become plain text with no styling
                        // spans.
                        intent.putExtra(
                            Intent.EXTRA_TEXT,
                            "" + Html.fromHtml(formattedDescription)
                        )
                    }
                    intent.setPackage(packageName)
                    targetedShareIntents.add(intent)
                }
            }

            // Reached when text/plain handlers exist but none of them belongs to the three
            // accepted packages.
            if (targetedShareIntents.isEmpty()) {
                Toast.makeText(this, "No apps to share !", Toast.LENGTH_SHORT).show()
            } else {
                Log.d("MainActivty", "targetedShareIntents .size :: ${targetedShareIntents.size}")
                //Create a share intent
                val chooserIntent = Intent.createChooser(
                    targetedShareIntents.removeAt(0),
                    "Select app to share"
                )
                Log.d(
                    "MainActivty",
                    "targetedShareIntents .size :: ${targetedShareIntents.toTypedArray()}"
                )
                // Add other targeted apps
                chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    targetedShareIntents.toTypedArray()
                )
                // removeAt(0) makes the first targeted intent the chooser's main target before the
                // array is built, so each app appears once. For example, three matches give one
                // target plus two initial intents.
                startActivity(chooserIntent)
            }
        }
    }

    /**
     * Shares every listed path as a content URI built by FileProvider with authority "<this app's
     * package>.fileprovider"; getUriForFile throws IllegalArgumentException for a path outside the
     * provider's configured roots.
     */
    private fun shareFilesToApps(description: String,listOfFilePath: MutableList<String>) {
        val targetedShareIntents: MutableList<Intent> = java.util.ArrayList()
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "*/*"
        //Fetch all installed apps that can receive any content
        val resInfo = context.packageManager.queryIntentActivities(shareIntent, 0)
        if (resInfo.isEmpty()) {
            return
        }
        for (resolveInfo in resInfo) {
            val packageName = resolveInfo.activityInfo.packageName
                // Only WhatsApp Business, Telegram and WhatsApp get the files
                when (packageName) {
                    "com.whatsapp.w4b", "org.telegram.messenger", "com.whatsapp" -> {
                        //Add files to Intent and share
                        val imageUris = ArrayList<Uri>()
                        // A fresh intent and URI list is built for each matching package, so every
                        // target receives the same files.
                        val multipleIntent = Intent()
                        multipleIntent.action = Intent.ACTION_SEND_MULTIPLE
                        multipleIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.")
                        multipleIntent.type = "*/*"

                        for(filePath in listOfFilePath) {
                            val fileWithinMyDir = File(filePath)
                            imageUris.add(FileProvider.getUriForFile(applicationContext, "${this.packageName}.fileprovider", fileWithinMyDir))
                        }

                        multipleIntent.setPackage(packageName)
                        multipleIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris)
                        targetedShareIntents.add(multipleIntent)
                    }
                }
        }
        // When none of the three packages is installed, no chooser is shown at all.
        if(targetedShareIntents.isNotEmpty()) {
            val firstIntent = targetedShareIntents.removeAt(0)
            Log.d("Min", "d:: $firstIntent")
            val chooserIntent: Intent
            // The description is not attached to the shared intents; it only decides whether the
            // user's pick is reported back.
            if(description.isNotEmpty()) {
                val shareActionIntent = Intent("com.yourdomain.share.SHARE_ACTION")
                shareActionIntent.setPackage(this.packageName)
                // Create a PendingIntent with FLAG_MUTABLE (Android 12+) to make it mutable
                val flags = PendingIntent.FLAG_MUTABLE
                // The chooser fires this broadcast with EXTRA_CHOSEN_COMPONENT filled in, which is
                // why the PendingIntent is created mutable. The explicit package keeps the
                // broadcast inside this app.
                val pendingIntent = PendingIntent.getBroadcast(this, 0, shareActionIntent, flags)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The createChooser overload taking an IntentSender exists only from API 22,
                    // hence the version check.
                    chooserIntent = Intent.createChooser(firstIntent, "Select app to share", pendingIntent.intentSender)
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray())
                    // The receiver records which app the user picked
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Registering before startActivity ensures the receiver is listening
                        // before any pick can be broadcast; from API 33 RECEIVER_NOT_EXPORTED
                        // limits it to broadcasts from this app.
                        this.registerReceiver(
                            shareReceiver,
                            IntentFilter("com.yourdomain.share.SHARE_ACTION"),
                            Context.RECEIVER_NOT_EXPORTED
                        )
                    } else {
                        this.registerReceiver(
                            shareReceiver,
                            IntentFilter("com.yourdomain.share.SHARE_ACTION")
                        )
                    }
                } else {
                    TODO("VERSION.SDK_INT < LOLLIPOP_MR1")
                }

            } else{
                // Without a description the plain chooser is used, so chosenPackageName is never
                // set for this share.
                chooserIntent = Intent.createChooser(firstIntent, "Select app to share")
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toTypedArray())
            }
            Log.d("Min", "startActivityForResult")
            // Returning from the chooser resumes this activity, and onResume then reports any
            // recorded pick.
            startActivity(chooserIntent)
        }
    }

    /**
     * Passed to startUpdateFlowForResult to distinguish the immediate flow from the flexible flow.
     */
    private val immediateUpdateRequestCode = 11
    private val flexibleUpdateRequestCode = 12

    /**
     * Creates a new AppUpdateManager on every call; both listeners run later, after this method
     * has returned.
     */
    fun checkForUpdate() {
        Log.d("checkForUpdate", "  called -> ")
        // Creates instance of the manager.
        var appUpdateManager = AppUpdateManagerFactory.create(this)
        // Returns a task that reports whether an update is available.
        val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.appUpdateInfo
        Log.d("AppUpdateInfo", "  list -> ")
        appUpdateInfoTask.addOnSuccessListener { appUpdateInfo ->
            handleUpdateInfo(appUpdateManager, this, appUpdateInfo)
        }
        appUpdateInfoTask.addOnFailureListener { exception ->
            onUpdateFailure(exception)
        }
    }

    /**
     * Dart must use exactly this channel name, or its calls never reach handleMethodCall.
     */
    private val channelName = "beingRD.flutter.io/contacts"

    /**
     * Plugins are registered first, then the channel handler is bound to this engine's messenger
     * with this activity as target.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result -> handleMethodCall(this, call, result) }
    }

    /**
     * Set on every channel call; onResume checks isInitialized because no call may have arrived
     * yet.
     */
    lateinit var pendingResult: MethodChannel.Result

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        Log.d("onCreate", "  list -> ")
        super.onCreate(savedInstanceState, persistentState)
        // A VmPolicy built with no detections replaces whatever VM policy was in force with one
        // that detects and penalizes nothing.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
    }

     /**
      * Public so it can be invoked through the activity reference; startActivity throws
      * ActivityNotFoundException if no app handles ACTION_VIEW_DOWNLOADS.
      */
     fun openDownloadsFolder() {
        // Open the system Downloads view
        val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS)

        startActivity(intent)
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered, for
     * example after it has already unregistered itself on a pick; that case is ignored.
     */
    override fun onDestroy() {
        // A chooser dismissed without a pick leaves the receiver registered; it is released here.
        try { unregisterReceiver(shareReceiver) } catch (e: IllegalArgumentException) { }
        super.onDestroy()
    }

    /**
     * A pick is answered only on a resume that happens after the broadcast has set
     * chosenPackageName. For example, picking package "p" sends "Package:p" to Flutter.
     */
    override fun onResume() {
        super.onResume()

        if(this::pendingResult.isInitialized && chosenPackageName.isNotEmpty()) {
            Log.d("MainActivity", "onResume ${chosenPackageName}")
            pendingResult.success("Package:${chosenPackageName}")
            // Clear the package name so it is reported only once
            chosenPackageName = ""
        }
    }

    /**
     * Holds the last description or phone number received from Flutter.
     */
    private var sharedText: String = ""
    /**
     * An empty string means no pick is waiting to be reported.
     */
    private var chosenPackageName: String = ""

    /**
     * Called from shareReceiver; the value is consumed by onResume.
     */
    fun setChosenPackageName(packageName: String) {
        chosenPackageName = packageName
    }

    /**
     * Sends straight to one package with no chooser, using the same tag cleaning as
     * shareDescriptionToApps. Unlike that method, EXTRA_TEXT is set even when the text is empty.
     */
    fun shareToSpecificPackage(shareText: String, sharePackageName: String) {
        Log.d("MainActivty", "sharePackageName :: ${sharePackageName}")

        var intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/html";
        intent.setPackage(sharePackageName);

        var description = shareText.replace("<u>","").replace("</u>","").replace("<pre class=\"ql-syntax\" spellcheck=\"false\">","").replace("</pre>","");

        // Only that exact package name gets the tags stripped; any other package name gets the
        // underscore, tilde and asterisk markup.
        if(sharePackageName == "org.telegram.messenger") {
            description = description.replace("<em>", "").replace("</em>", "").replace("<s>" , "")
                .replace("</s>", "").replace("</strong>", "").replace("<strong>", "")
        }else{
            description = description.replace("<em>", "_").replace("</em>", "_").replace("<s>" , "~")
                .replace("</s>", "~").replace("</strong>", "* ").replace("<strong>", " *")
        }
        intent.putExtra(
            Intent.EXTRA_TEXT,
            "" + Html.fromHtml(description)
        )
        // If sharePackageName is not installed or cannot handle the intent, startActivity throws
        // ActivityNotFoundException.
        startActivity(intent);
    }

    /**
     * The receiver unregisters itself on its first broadcast, so each registration reports exactly
     * one pick, or at onDestroy. A new registration is made each time a chooser with a description
     * is shown.
     */
    private val shareReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            context.unregisterReceiver(this)
            // The "!!" throws if a broadcast of this action arrives without
            // EXTRA_CHOSEN_COMPONENT.
            val chosenComponent: ComponentName =
                intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT)!!
            Log.d("Min", "component:: ${chosenComponent.packageName}")
            // Only the package part of the chosen component is kept for reporting.
            setChosenPackageName(chosenComponent.packageName)
        }
    }
}
