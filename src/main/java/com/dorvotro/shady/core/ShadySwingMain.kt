package com.dorvotro.shady.core

import com.dorvotro.print.Print
import com.dorvotro.std.math.ClipSpace
import com.dorvotro.std.math.CoordinateSystem
import com.dorvotro.std.math.MathConfig
import java.awt.BorderLayout
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.JFrame
import javax.swing.SwingUtilities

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
                }

                override fun windowStateChanged(e: WindowEvent?) {
                    val component = e?.component ?: return
                    app.window.onWindowResized(component.width, component.height)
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
