package com.dallara.spplayer.host

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.core.content.FileProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.platform.app.InstrumentationRegistry
import com.dallara.spplayer.TvRemoteServer
import java.io.File
import java.net.InetAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowViewRootImpl

/**
 * The host's side of the start commands (TvHost, PhoneHost): runs the clock, draws the screen to a
 * PNG and reads the texts on it. Not a test: asserts nothing.
 */
object HostSupport {
    /**
     * Advances the app's clock by ms in 50 ms steps, letting background threads work in between, and
     * lays the windows out after each step as a display's frames would: Robolectric draws nothing by
     * itself, and Compose lays out when it draws. The app's coroutine delays run on real time, not on
     * the looper's clock, so real time keeps pace: otherwise a step's keys reach a screen that is
     * still on its way.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun run(ms: Long, activity: Activity) {
        val start = System.nanoTime()
        var done = 0L
        // ms is rounded up to whole 50 ms steps, so run(120) advances the clock by 150 ms, and ms
        // <= 0 does nothing.
        while (done < ms) {
            // The looper moves first and the windows are laid out after it. A dialog shown during
            // this step is therefore measured before the step returns. Only dialogs still showing
            // are laid out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            (listOf(activity.window) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window })
                .flatMap { composeViews(it.decorView) }.forEach { (it as ViewRootForTest).measureAndLayoutForTest() }
            done += 50
            // Sleeps until wall time has caught up with the clock, and at least 10 ms. At done =
            // 150 with 120 ms gone, it sleeps 30 ms. With 200 ms gone, it still sleeps 10 ms.
            Thread.sleep((done - (System.nanoTime() - start) / 1_000_000).coerceAtLeast(10))
        }
    }

    /**
     * Depth first, parents before children. It collects every ViewRootForTest, so the cast in run
     * holds.
     */
    fun composeViews(view: View): List<View> = buildList {
        fun find(v: View) {
            if (v is ViewRootForTest) add(v)
            if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        find(view)
    }

    /**
     * Plays the LAN's part in NSD: the service the TV registered, handed to every discovery the phone
     * runs, resolved to 127.0.0.1. Returns false when the phone is not discovering.
     */
    fun handTvToDiscovery(context: Context, tvId: String): Boolean {
        val nsd = shadowOf(context.getSystemService(Context.NSD_SERVICE) as NsdManager)
        // Must match the name and type the TV registered under: "SPPlayer-" plus the first 8
        // characters of tvId. Otherwise no registration listener is found and the call returns
        // false.
        val key = NsdServiceInfo().apply { serviceName = "SPPlayer-${tvId.take(8)}"; serviceType = TvRemoteServer.SERVICE_TYPE }
        val registered = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key) ?: return false) ?: return false
        val listeners = nsd.getDiscoveryListeners(TvRemoteServer.SERVICE_TYPE).orEmpty()
        listeners.forEach { it.onServiceFound(registered) }
        nsd.getResolveListeners(registered).orEmpty().forEach {
            // The apply changes the registered info itself, so every later onServiceFound also
            // carries the loopback host.
            it.onServiceResolved(registered.apply { host = InetAddress.getByName("127.0.0.1") })
        }
        // True as soon as a discovery is running, even if no resolve was asked for.
        return listeners.isNotEmpty()
    }

    /** The texts of every Compose root under view, in drawing order. */
    fun texts(view: View): List<String> = buildList {
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
            // Editable text is bracketed so the printout tells fields from labels.
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { add("[${it.text}]") }
            node.children.forEach(::walk)
        }
        fun find(v: View) {
            // Unmerged, so each text is read once, where it sits. tap and type use the merged tree
            // instead.
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) (0 until v.childCount).forEach { find(v.getChildAt(it)) }
        }
        find(view)
    }

    /** The window on top: the dialog showing, if any, else the activity's. */
    fun topWindow(activity: Activity): Window =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.window ?: activity.window

    /** Presses and releases a key in the focused window, as a remote or keyboard would. */
    fun press(activity: Activity, keyCode: Int) {
        // The key goes to whichever window has focus, so the top window gets it first.
        focusTop(activity)
        val automation = InstrumentationRegistry.getInstrumentation().uiAutomation
        automation.injectInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode), true)
        automation.injectInputEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode), true)
    }

    fun focusTop(activity: Activity) {
        // As on a TV: the window on top has the focus, and a remote's keys are not touches.
        val root = topWindow(activity).decorView
        // Only one window holds focus: the activity loses it to a dialog on top.
        if (!root.hasWindowFocus()) {
            activity.window.decorView.takeIf { it !== root && it.hasWindowFocus() }?.let {
                Shadow.extract<ShadowViewRootImpl>(it.viewRootImpl).callWindowFocusChanged(false)
            }
            Shadow.extract<ShadowViewRootImpl>(root.viewRootImpl).callWindowFocusChanged(true)
        }
        // requestFocusFromTouch leaves touch mode first. In touch mode a plain requestFocus is
        // refused by views not focusable in touch mode.
        composeViews(root).firstOrNull()?.let { if (!it.isFocused || it.isInTouchMode) it.requestFocusFromTouch() }
    }

    /**
     * Merged, so a button's child texts sit on its clickable node. Only the top window is
     * searched.
     */
    private fun mergedNodes(activity: Activity): List<SemanticsNode> = buildList {
        fun walk(node: SemanticsNode) {
            add(node)
            node.children.forEach(::walk)
        }
        composeViews(topWindow(activity).decorView).forEach { walk((it as ViewRootForTest).semanticsOwner.rootSemanticsNode) }
    }

    /**
     * Taps the last element on screen whose texts contain text, as a finger would; "#N" taps the Nth
     * element that has no text (an icon button).
     */
    fun tap(activity: Activity, text: String): Boolean {
        val clickable = mergedNodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // "#N" counts from 1 in drawing order. "#0" or too large an N returns false, and a
        // non-number after "#" throws. Plain text matches any substring, and the last match wins.
        val node = if (text.startsWith("#")) {
            clickable.filter { it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() && it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty() }
                .getOrNull(text.drop(1).toInt() - 1)
        } else clickable.lastOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.contains(text) } ||
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.contains(text) }
        }
        node ?: return false
        // Returns true even when the action is null.
        node.config[SemanticsActions.OnClick].action?.invoke()
        return true
    }

    /** Types text into the text field on screen. */
    fun type(activity: Activity, text: String): Boolean {
        // Only the first field that accepts text is typed into.
        val node = mergedNodes(activity).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } ?: return false
        node.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        return true
    }

    /**
     * FileProvider keeps the roots it read in a static cache; each Robolectric test has its own data
     * folder, which a device never changes, so the cache is cleared before each test.
     */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Draws the activity with the dialog on top, if one shows, and prints the texts of both. */
    fun report(step: Int, name: String, activity: Activity, outDir: File) {
        // Step 3 "tap:Play now" becomes "03-tap_Play_now.png". Steps past 99 get three digits.
        val file = File(outDir, "%02d-%s.png".format(step, name.replace(Regex("[^A-Za-z0-9]+"), "_")))
        val root = activity.window.decorView
        // createBitmap throws on a zero size, which the root has before layout.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        val top = topWindow(activity).decorView
        if (top !== root) {
            // Dims the activity, then centres the dialog's window on it, since each window is
            // drawn separately.
            canvas.drawColor(0x99000000.toInt())
            canvas.translate((root.width - top.width) / 2f, (root.height - top.height) / 2f)
            top.draw(canvas)
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== step $step: $name -> ${file.path}" + if (activity.isFinishing) " (finished)" else "")
        println(texts(root).joinToString(" | "))
        if (top !== root) println("dialog: " + texts(top).joinToString(" | "))
    }
}
