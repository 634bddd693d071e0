package com.dorvotro.shady.core

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.dorvotro.print.Print
import com.dorvotro.std.math.ClipSpace
import com.dorvotro.std.math.CoordinateSystem
import com.dorvotro.std.math.MathConfig
import java.awt.BorderLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Entry point to render the application in a swing window.
 * Based on the given [app] an ui gets created which then can be rendered with compose.
 */
fun ShadySwingMain(app: () -> ShadyApp) {
    Print.install {
        MathConfig.init(
            coordinateSystem = CoordinateSystem.RIGHT_HANDED,
            clipSpace = ClipSpace.MINUS_ONE_TO_ONE
        )
        val app = app()
        // Swing components must be built on the event dispatch thread, so app.run runs there as
        // well.
        SwingUtilities.invokeLater {
            app.run()
            val frame = JFrame(app.window.title)
            frame.setSize(app.window.width, app.window.height)
            frame.setLocation(app.window.x, app.window.y)
            // Swing does not dispose the frame itself; closing is left to onWindowClose.
            frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosing(e: WindowEvent?) {
                    super.windowClosing(e)
                    app.window.onWindowClose()
                    // The frame is disposed once the loop has torn the app down, so the process ends.
                    app.scope.launch {
                        app.window.finished.first { it }
                        SwingUtilities.invokeLater { frame.dispose() }
                    }
                }

                override fun windowStateChanged(e: WindowEvent?) {
                    val component = e?.component ?: return
                    app.window.onWindowResized(component.width, component.height)
                }
            })
            // The loop polls this state as it does the Compose window's, so moving or resizing the
            // frame reaches the window and the context on the render thread.
            val windowState = WindowState(
                position = WindowPosition(app.window.x.dp, app.window.y.dp),
                size = DpSize(app.window.width.dp, app.window.height.dp),
            )
            app.window.windowState = windowState
            frame.addComponentListener(object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent?) {
                    windowState.size = DpSize(frame.contentPane.width.dp, frame.contentPane.height.dp)
                }

                override fun componentMoved(e: ComponentEvent?) {
                    windowState.position = WindowPosition(frame.x.dp, frame.y.dp)
                }
            })
            frame.contentPane.add(
                ShadySwingPanel(app)
            , BorderLayout.CENTER)
            // Shown only after title, size, location and content are set.
            frame.isVisible = true
        }
    }
}
