package com.dorvotro.shady.core

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dorvotro.print.Print
import com.dorvotro.std.math.ClipSpace
import com.dorvotro.std.math.CoordinateSystem
import com.dorvotro.std.math.MathConfig

/**
 * Entry point of the application.
 * Based on the given [app] an ui gets created which then can be rendered with compose.
 *
 * Note: This method has to be called in the main function and will allocate the main thread.
 */
fun ShadyMain(app: () -> ShadyApp) {
    Print.install {
        MathConfig.init(
            coordinateSystem = CoordinateSystem.RIGHT_HANDED,
            clipSpace = ClipSpace.MINUS_ONE_TO_ONE
        )
        // The app is created only after MathConfig.init, so anything it builds uses the
        // right-handed system and the -1 to 1 clip space.
        val app = app()
        app.run()
        // With exitProcessOnExit, exitApplication also ends the JVM process.
        application(exitProcessOnExit = true) {
            val windowState = rememberWindowState(
                position = WindowPosition(app.window.x.dp, app.window.y.dp),
                size = DpSize(app.window.width.dp, app.window.height.dp),
            )
            app.window.windowState = windowState
            val windowFinished = app.window.finished.collectAsState()
            // Keyed on the flag, so the effect reruns on each change and exits once it becomes
            // true.
            LaunchedEffect(windowFinished.value) {
                if (windowFinished.value)
                    exitApplication()
            }
            Window(
                onCloseRequest = {
                    app.window.onWindowClose()
                },
                state = windowState,
                title = app.window.title,
                onKeyEvent = {
                    app.window.onKeyEvent(it)
                }
            ) {
                ShadyView(app)
            }
        }
    }
}
