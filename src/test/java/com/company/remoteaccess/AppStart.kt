package com.company.remoteaccess

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.android.material.tabs.TabLayout
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of `mvn test`): starts the stubs/ stand-in, launches
 * MainActivity under Robolectric as a new user would and writes a screenshot of each tab to
 * target/screens/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart : AppHost() {

    @Test
    fun start() {
        val activity = launchMain()
        val dir = File("target/screens").apply { mkdirs() }
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        for ((position, name) in listOf(0 to "account", 1 to "devices")) {
            tabs.getTabAt(position)!!.select()
            idle()
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(dir, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot of the ${tabs.getTabAt(position)!!.text} tab: ${File(dir, "$name.png").absolutePath}")
        }
    }
}
