package za.co.drarotec.rfshield

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Reads and works an activity's Compose screen while its main looper runs as on a phone, so
 * effects that wait on IO threads resume on the main thread as they do there.
 */
class Screen(private val activity: Activity) {
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> =
        root(activity.window.decorView)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true) ?: emptyList()

    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    fun has(text: String) = texts().any { it.contains(text) }

    /** Lets the looper run for about [ms] of its clock. */
    fun idle(ms: Long = 100) {
        repeat((ms / 16).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /** Runs the looper until [text] shows, while other threads (network, file) do their part. */
    fun waitFor(text: String, timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!has(text)) {
            if (System.currentTimeMillis() > end) fail("'$text' not shown; the screen shows ${texts()}")
            idle(32); Thread.sleep(5)
        }
    }

    private fun node(text: String, action: (SemanticsNode) -> Boolean) = nodes().filter(action).let { ns ->
        ns.firstOrNull { text in it.texts() } ?: ns.firstOrNull { n -> n.texts().any { it.contains(text) } }
    } ?: throw AssertionError("no control '$text' on ${texts()}")

    fun click(text: String) {
        node(text) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Flips the [index]th switch on the screen, counted from the top. */
    fun toggle(index: Int) {
        nodes().filter { SemanticsProperties.ToggleableState in it.config }[index].config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(field: String, value: String) {
        node(field) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }
}
