package com.lorrotix.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {
    @Test fun `J1 home screen shows the fixed parts and the site's content`() {
        launch()
        val texts = texts()
        listOf("HogarMaster", "Inicio", "Servicios", "Consejos", "Más", "Cuidamos tu hogar.").forEach { assertTrue(it, it in texts) }
        assertEquals("Tu hogar, en buenas manos.", (find("Tu hogar, en buenas manos.") as android.widget.TextView).text)
    }
}
