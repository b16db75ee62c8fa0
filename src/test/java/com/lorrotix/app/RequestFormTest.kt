/*
 * Walks the repair request form from its entry point when the request page fails to load. Each
 * step is validated on Continuar with a toast. The draft persists across a destroyed and
 * relaunched activity. Back returns to earlier steps with their choices kept, and the final button
 * starts the WhatsApp intent. Clearing the draft resets the form, and an equipo query preselects
 * an appliance.
 */
package com.lorrotix.app

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class RequestFormTest : AppTest() {
    /**
     * Presses Continuar and expects the validation toast of the current step, which only fires
     * while that step is still incomplete.
     */
    private fun continueWith(toast: String) {
        click("Continuar")
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test fun `J11 the form checks each step, keeps its draft, steps back and sends the summary to WhatsApp`() {
        launch()
        click("Solicitar servicio")
        // Makes the request page fail, which brings up the offer to prepare the request over
        // WhatsApp.
        loadFails(AppLinks.SERVICE_REQUEST)
        click("Preparar consulta por WhatsApp")
        continueWith("Selecciona el equipo.")
        click("Lavadora")
        continueWith("Selecciona el motivo de la consulta.")
        click("No drena")
        click("Continuar")
        assertTrue("¿Dónde te atendemos?" in texts())
        continueWith("Escribe tu nombre.")
        field("Tu nombre").setText("Ana Pérez")
        continueWith("Escribe el barrio, edificio o una referencia de la ubicación.")
        field("Ubicación o referencia").setText("Edificio Sol, Calle 50")
        click("Continuar")
        assertTrue("Revisa tu solicitud" in texts())

        // A new activity opened straight at the assistant shows the review summary, so the draft
        // outlived the destroyed activity.
        controller.pause().stop().destroy()
        launch(refresh = false).navigate(AppLinks.ASSISTANT)
        idle()
        assertTrue(texts().any { it.contains("Nombre: Ana Pérez") })
        click("Volver a editar")
        assertEquals("Ana Pérez", field("Tu nombre").text.toString())
        // Back from the contact step reaches the issue step with No drena still selected.
        back()
        assertTrue("¿Qué está ocurriendo?" in texts())
        assertTrue(find("No drena").isSelected)
        // Two presses of Continuar lead through the kept steps back to the review.
        click("Continuar")
        click("Continuar")
        click("Continuar por WhatsApp")
        val expected = RepairDraft("Lavadora", "No drena", name = "Ana Pérez", address = "Edificio Sol, Calle 50")
        // The started intent must carry exactly the URL built by an equivalent draft.
        assertEquals(expected.whatsappUrl(), started()?.data.toString())

        click("Borrar borrador")
        // Confirming the delete clears the draft: the issue step is gone and no appliance is
        // selected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse("¿Qué está ocurriendo?" in texts())
        assertFalse(find("Lavadora").isSelected)
    }

    @Test fun `J11 equipo in the address preselects the appliance`() {
        launch().navigate(AppLinks.ASSISTANT + "?equipo=Secadoras")
        idle()
        // The plural Secadoras in the address selects the appliance Secadora and lists its issues.
        assertTrue(find("Secadora").isSelected)
        assertTrue("No calienta" in texts())
    }
}
