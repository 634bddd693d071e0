package com.dorvotro.shady.core

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.text.TextMeasurer
import com.dorvotro.print.getCurrentTimeMillis
import com.dorvotro.shady.backend.RenderContextInfo
import com.dorvotro.shady.backend.SurfaceHandle
import com.dorvotro.shady.frontend.ShadyContext
import com.dorvotro.shady.frontend.ShadyRenderer
import com.dorvotro.shady.window.ShadyWindow
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Base for every Shady application.
 *
 * Subclass this and override `onCreate`, `onUpdate`, or `onUpdateCompose` to write your app.
 * Call `run()` to start the main loop and `finish()` to stop it.
 */
open class ShadyApp(info: RenderContextInfo) {

	internal val context = ShadyContext(info)
	internal val window  = ShadyWindow(context, info)

	/**
	 * SupervisorJob keeps one failing launch from cancelling the scope and every other pending
	 * job. The renderer and surface calls start undispatched in the caller's thread and queue on the
	 * context's fair lock there, so they apply in the order they are made.
	 */
	internal val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

	// Volatile, so a finish() from another thread is seen by the loop.
	@Volatile internal var isRunning   = false
	private  var currentFrame = 0

	// Bounds asked for by resize, applied by update on the loop's thread, where the GL context is
	// current. A later request replaces one not yet applied.
	private val requestedBounds = AtomicReference<IntArray?>(null)

	/** Time in milliseconds recorded for the previous frame. */
	var prevTime = getCurrentTimeMillis(); internal set

	/** Duration of the last frame in seconds (e.g. 0.01667 at 60 FPS). Updated internally each frame. */
	var dt = 0.01667; internal set

	/** Current frames-per-second count. Updated internally each frame. */
	var fps = 1.0 / dt; internal set

	// Draw node invalidated every frame so the current fps gets redrawn.
	protected val fpsDrawNode = FpsModifierNode { fps }

	/** Adds a renderer to the context. Safe to call from any thread. */
	fun addRenderer(renderer: ShadyRenderer) {
		scope.launch(start = CoroutineStart.UNDISPATCHED) { context.addRenderer(renderer) }
	}

	/** Adds several renderers to the context. Safe to call from any thread. */
	fun addRenderers(vararg renderers: ShadyRenderer) {
		scope.launch(start = CoroutineStart.UNDISPATCHED) { context.addRenderers(arrayOf(*renderers)) }
	}

	/** Removes a renderer from the context. Safe to call from any thread. */
	fun removeRenderer(renderer: ShadyRenderer) {
		scope.launch(start = CoroutineStart.UNDISPATCHED) { context.removeRenderer(renderer) }
	}

	/** Removes several renderers from the context. Safe to call from any thread. */
	fun removeRenderers(vararg renderers: ShadyRenderer) {
		scope.launch(start = CoroutineStart.UNDISPATCHED) { context.removeRenderers(arrayOf(*renderers)) }
	}

	/** Attaches or detaches a rendering surface. Pass null to detach. Safe to call from any thread. */
	fun setSurface(surface: SurfaceHandle?) {
		scope.launch(start = CoroutineStart.UNDISPATCHED) { context.setSurface(surface) }
	}

	/** Resizes the active render surface before the next frame. Safe to call from any thread. */
	fun resize(x: Int = 0, y: Int = 0, width: Int, height: Int) {
		requestedBounds.set(intArrayOf(x, y, width, height))
	}

	/**
	 * Starts the application in the background: calls `onCreate`, then enters the main loop.
	 * Does nothing if the application is already running.
	 */
	fun run() {
		if (isRunning) return
		isRunning = true
		scope.launch {
			create()
			// Reset after create so the time spent in setup and onCreate is not counted into the
			// first frame's timing.
			prevTime = getCurrentTimeMillis()
			runLoop(dt)
		}
	}

	/** Marks the application as stopped so the main loop can exit. */
	fun finish() {
		isRunning = false
	}

	// Initializes the window and context, then calls the user-defined onCreate hook.
	internal suspend fun create() {
		window.create()
		context.create()
		// Runs last so the hook sees a created window and context.
		onCreate()
	}

	// Calls the user-defined onDestroy hook, then tears down the context and window.
	internal suspend fun destroy() {
		// onDestroy runs first so the hook can still release resources while the context and
		// window are alive.
		onDestroy()
		context.destroy()
		window.destroy()
		// Cleared here so a later run() is not rejected by its running check.
		isRunning = false
	}

	// Polls for window events, calls onUpdate, renders the frame, then presents it via swap.
	internal suspend fun update(dt: Double) {
		window.pollEvents()
		onUpdate()
		// Taken after onUpdate, so a resize asked for there is drawn in this frame.
		requestedBounds.getAndSet(null)?.let { (x, y, width, height) -> context.resize(x, y, width, height) }

		context.renderFrame(currentFrame, dt)
		window.swapBuffers()
		// Wraps the frame index so it cycles through the context's frame slots, e.g. with
		// frameCount 3 it goes 0, 1, 2, 0. frameCount must be positive, because an Int remainder
		// by zero throws ArithmeticException.
		currentFrame = (currentFrame + 1) % context.info.frameCount

		// Derived from the frame duration, e.g. dt 0.02 gives 50 fps. A dt of zero yields Infinity
		// rather than throwing.
		this.dt = dt
		fps = 1.0 / dt
		fpsDrawNode.invalidateDraw()
	}

	// Renders the compose overlay layer inside a full-size transparent Box.
	@Composable
	fun updateCompose() {
		Box(modifier = Modifier.fillMaxSize().background(Color.Transparent)) {
			onUpdateCompose()
		}
	}

	// Hook: override to initialize renderers or other resources.
	protected open fun onCreate() {}

	// Hook: override to release resources before the engine shuts down.
	protected open fun onDestroy() {}

	// Hook: called once per frame before rendering. Add your per-frame logic here.
	protected open fun onUpdate() {}

	// Hook: add Compose UI widgets here. The surrounding Box is transparent, so anything
	// drawn beneath this layer shows through its empty space.
	@Composable
	protected open fun BoxScope.onUpdateCompose() {}
}

/**
 * Chains after the modifiers already applied, attaching the given node instance.
 */
fun Modifier.addFpsNode(node: FpsModifierNode, textMeasurer: TextMeasurer) = this then FpsElement(node, textMeasurer)
