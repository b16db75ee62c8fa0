/*
 * The start command: mvn -B -q test -Dtest=StartApp [-Dapp.open=https://servicasa.example/...].
 * Runs the app at a phone's size with the stand-in site, lets the start-up refresh run, opens the
 * address given as app.open, prints the texts on screen and writes target/screen.png.
 */
package com.lorrotix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test fun start() {
        launch()
        System.getProperty("app.open")?.takeIf { it.isNotBlank() }?.let { activity.navigate(it) }
        idle(500)
        Thread.sleep(300)
        idle()
        texts().forEach(::println)
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
