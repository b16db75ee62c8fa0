/*
 * Runs a three-step repair request form (equipment, location, summary) and keeps its answers
 * across launches in private SharedPreferences. Construction restores a RepairDraft and the
 * current step from storage. render adds the views for the current step to a parent, and each user
 * action edits the draft or the step, calls save, then calls changed. choose sets the equipment
 * from free text. On the last step the primary button passes the draft's WhatsApp URL to external
 * instead of moving forward.
 */
package com.lorrotix.app

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

class RepairRequest(
    private val context: Context,
    private val ui: AppUi,
    private val changed: () -> Unit,
    private val external: (String) -> Unit,
) {
    /**
     * The keys read below must match the keys written in save, or restored fields come back as
     * their defaults.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("repair-draft-v2", Context.MODE_PRIVATE)
    /**
     * A missing key restores as an empty string, except zone, which defaults to "Ciudad de Panamá"
     * when never saved.
     */
    private var draft = RepairDraft(
        equipment = preferences.getString("equipment", "") ?: "",
        issue = preferences.getString("issue", "") ?: "",
        brand = preferences.getString("brand", "") ?: "",
        name = preferences.getString("name", "") ?: "",
        address = preferences.getString("address", "") ?: "",
        zone = preferences.getString("zone", "Ciudad de Panamá") ?: "",
        notes = preferences.getString("notes", "") ?: "",
    )
    /**
     * Clamping maps any stored value onto one of the three screens; for example, a stored 5
     * becomes 2 and -1 becomes 0.
     */
    private var step = preferences.getInt("step", 0).coerceIn(0, 2)
    /**
     * Order matters: choose picks entries by index, and issues matches these exact strings.
     */
    private val equipments = listOf("Refrigeradora", "Lavadora", "Secadora", "Estufa u horno", "Calentador", "Mantenimiento")

    fun getDraft(): RepairDraft = draft

    fun getStep(): Int = step

    /**
     * Returns false on the first step so the caller can handle back itself. Otherwise it moves
     * back one step, persists, and notifies.
     */
    fun back(): Boolean {
        if (step == 0) return false
        step -= 1
        save()
        changed()
        return true
    }

    /**
     * Matching uses lowercase substrings, and the first match wins. For example, "Horno eléctrico"
     * maps to "Estufa u horno". Unmatched text, or the equipment already selected, leaves draft
     * and step untouched.
     */
    fun choose(value: String) {
        val mapped = with(value.lowercase()) {
            when {
                contains("refriger") -> equipments[0]
                contains("lavadora") -> equipments[1]
                contains("secadora") -> equipments[2]
                contains("estufa") -> equipments[3]
                contains("horno") -> equipments[3]
                contains("calentador") -> equipments[4]
                contains("mantenimiento") -> equipments[5]
                else -> ""
            }
        }
        if (mapped.isNotEmpty() && mapped != draft.equipment) {
            draft.equipment = mapped
            // The issue list depends on the equipment, so an earlier issue may not belong to the
            // new one.
            draft.issue = ""
            step = 0
            save()
        }
    }

    /**
     * Writes every field and the step in one editor; apply updates the in-memory preferences at
     * once and writes to disk in the background.
     */
    fun save() {
        preferences.edit()
            .putString("equipment", draft.equipment)
            .putString("issue", draft.issue)
            .putString("brand", draft.brand)
            .putString("name", draft.name)
            .putString("address", draft.address)
            .putString("zone", draft.zone)
            .putString("notes", draft.notes)
            .putInt("step", step)
            .apply()
    }

    /**
     * Any equipment not listed here, including blank, falls through to the maintenance options.
     */
    private fun issues(): List<String> = when (draft.equipment) {
        "Refrigeradora" -> listOf("No enfría", "Forma hielo", "Fuga de agua", "Ruido", "Otro problema")
        "Lavadora" -> listOf("No enciende", "No drena", "No centrifuga", "Golpes o vibración", "Fuga de agua", "Otro problema")
        "Secadora" -> listOf("No calienta", "No gira", "Tarda en secar", "Ruido", "Otro problema")
        "Estufa u horno" -> listOf("No enciende", "Chispea continuamente", "No calienta", "Otro problema")
        "Calentador" -> listOf("No enciende", "No calienta", "Se apaga", "Fuga de agua", "Otro problema")
        else -> listOf("Limpieza y mantenimiento", "Revisión general", "Otro problema")
    }

    /**
     * Only appends children to parent and never removes existing ones.
     */
    fun render(parent: LinearLayout) {
        val tracker = LinearLayout(context)
        listOf("Equipo", "Ubicación", "Resumen").forEachIndexed { index, label ->
            val active = index == step
            // The current step and all earlier ones are highlighted. At step 1, labels 1 and 2 are
            // blue and only 2 is active.
            val done = index <= step
            val item = ui.text("${index + 1}  $label", 12f, if (done) ui.blue else ui.muted, active).apply {
                gravity = Gravity.CENTER
                setPadding(0, ui.dp(12), 0, ui.dp(12))
                background = ui.shape(
                    if (active) ui.palette.selected else ui.palette.card,
                    12,
                )
            }
            // Zero width with weight 1 gives each of the three labels an equal share of the row.
            tracker.addView(item, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                if (index > 0) leftMargin = ui.dp(6)
            })
        }
        parent.addView(tracker)
        ui.gap(parent, 24)

        when (step) {
            0 -> {
                parent.addView(ui.text("¿Qué equipo revisamos?", 23f, ui.navy, true))
                ui.gap(parent, 16)
                // Picking another equipment clears the issue, because the issue chips below are
                // rebuilt from the new equipment.
                renderChips(parent, equipments, draft.equipment) {
                    draft.equipment = it
                    draft.issue = ""
                }
                // Issue chips only appear once an equipment is chosen.
                if (draft.equipment.isNotBlank()) {
                    ui.gap(parent, 18)
                    parent.addView(ui.text("¿Qué está ocurriendo?", 18f, ui.navy, true))
                    ui.gap(parent, 12)
                    renderChips(parent, issues(), draft.issue) { draft.issue = it }
                }
                ui.gap(parent, 18)
                // Text fields update the draft on every keystroke without saving; the next save
                // from a button or chip persists them.
                renderField(parent, "Marca o modelo (opcional)", "Ej. LG, Samsung, Whirlpool…", draft.brand) {
                    draft.brand = it
                }
                renderField(parent, "Cuéntanos un poco más (opcional)", "Código de error, cuándo ocurre la falla…", draft.notes, true) {
                    draft.notes = it
                }
            }
            1 -> {
                parent.addView(ui.text("¿Dónde te atendemos?", 23f, ui.navy, true))
                ui.gap(parent, 10)
                parent.addView(ui.text("Ciudad de Panamá, hasta Tocumen y Panamá Pacífico. Otras zonas requieren cotización y coordinación previa.", 14f, ui.muted))
                ui.gap(parent, 22)
                renderField(parent, "Tu nombre", "Cómo podemos llamarte", draft.name) { draft.name = it }
                parent.addView(ui.text("Zona", 14f, ui.navy, true))
                ui.gap(parent, 8)
                renderChips(parent, listOf("Ciudad de Panamá", "Tocumen", "Panamá Pacífico", "Otra zona"), draft.zone) { draft.zone = it }
                ui.gap(parent, 16)
                renderField(parent, "Ubicación o referencia", "Barrio, edificio y referencia para llegar", draft.address, true) { draft.address = it }
            }
            else -> {
                parent.addView(ui.text("Revisa tu solicitud", 23f, ui.navy, true))
                ui.gap(parent, 12)
                val summary = ui.text(draft.summary(), 15f).apply {
                    setPadding(ui.dp(18), ui.dp(18), ui.dp(18), ui.dp(18))
                    background = ui.shape()
                    setTextIsSelectable(true)
                }
                parent.addView(summary, ui.lp(MATCH_PARENT, WRAP_CONTENT))
                ui.gap(parent, 18)
                parent.addView(ui.text("Se abrirá WhatsApp para que revises y envíes el mensaje. La visita y su costo se confirman por conversación.", 13f, ui.muted))
                ui.gap(parent, 20)
            }
        }

        val primaryLabel = if (step == 2) "Continuar por WhatsApp" else "Continuar"
        val primary = ui.button(primaryLabel) {
            // missing returns a message when the current step lacks required data; null lets the
            // flow continue.
            val error = draft.missing(step)
            if (error != null) {
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
            } else {
                // This first save persists text typed on the current screen, even when the step
                // then stays the same.
                save()
                // On the summary step the step is not advanced, so returning to the app shows the
                // summary again.
                if (step == 2) external(draft.whatsappUrl()) else {
                    step += 1
                    // Saves again so the incremented step is stored, then changed triggers the
                    // redraw of the next screen.
                    save()
                    changed()
                }
            }
        }
        parent.addView(primary, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(parent, 10)
        // The edit button exists only from step 1 onward, so step never drops below 0 here.
        if (step > 0) {
            parent.addView(ui.button("Volver a editar", ui.palette.secondaryButton) {
                // Saving before the decrement keeps typed text; saving after records the earlier
                // step.
                save(); step -= 1; save(); changed()
            }, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        }
        ui.gap(parent, 16)
        val delete = ui.text("Borrar borrador", 13f, ui.muted).apply {
            gravity = Gravity.CENTER
            setPadding(0, ui.dp(12), 0, ui.dp(12))
            minimumHeight = ui.dp(48)
            // The draft is only reset from the dialog's positive button; "Conservar" just closes
            // it.
            ui.clickable(this, ui.pale, 14) {
                AlertDialog.Builder(context)
                    .setTitle("¿Borrar esta solicitud?")
                    .setMessage("Se eliminará únicamente el borrador guardado en este teléfono.")
                    .setPositiveButton("Borrar") { _, _ ->
                        draft = RepairDraft()
                        step = 0
                        save()
                        changed()
                    }
                    .setNegativeButton("Conservar", null)
                    .show()
            }
        }
        parent.addView(delete, ui.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun renderField(
        parent: LinearLayout,
        label: String,
        hint: String,
        value: String,
        multiline: Boolean = false,
        onChange: (String) -> Unit,
    ) {
        parent.addView(ui.text(label, 14f, ui.navy, true))
        ui.gap(parent, 8)
        // setText runs before the watcher is attached, so filling in the saved value does not call
        // onChange.
        val input = EditText(context).apply {
            setText(value)
            setHint(hint)
            textSize = 16f
            setTextColor(ui.navy)
            setHintTextColor(ui.muted)
            // Both variants capitalize sentences; multiline also allows line breaks.
            inputType = InputType.TYPE_CLASS_TEXT or if (multiline) {
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            } else {
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
            setSingleLine(!multiline)
            minHeight = ui.dp(if (multiline) 104 else 54)
            maxLines = if (multiline) 4 else 1
            gravity = Gravity.TOP or Gravity.START
            setPadding(ui.dp(14), ui.dp(15), ui.dp(14), ui.dp(15))
            background = ui.shape(ui.palette.field, 14)
            // Limits input to 800 characters for multiline fields and 160 for single-line ones.
            filters = arrayOf(InputFilter.LengthFilter(if (multiline) 800 else 160))
            contentDescription = label
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // Passes the full current text, not just the change, so onChange can overwrite the
                // draft field directly.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    onChange(s.toString())
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        parent.addView(input, ui.lp(MATCH_PARENT, WRAP_CONTENT))
        ui.gap(parent, 20)
    }

    /**
     * Lays out options two per row. For example, four zones make two full rows, and five issues
     * make three rows with a single chip in the last.
     */
    private fun renderChips(parent: LinearLayout, options: List<String>, selected: String, onSelect: (String) -> Unit) {
        options.chunked(2).forEach { pair ->
            val row = LinearLayout(context)
            pair.forEachIndexed { index, option ->
                val chip = ui.chip(option, option == selected) {
                    // Order matters: save persists pending text edits, onSelect updates the draft,
                    // the second save stores the choice, and changed redraws with the new
                    // selection.
                    save(); onSelect(option); save(); changed()
                }
                row.addView(chip, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // Only the right-hand chip gets a margin, which leaves the gap between the two
                    // chips.
                    if (index == 1) leftMargin = ui.dp(8)
                })
            }
            // An odd last row gets a spacer so its single chip keeps half the width.
            if (pair.size == 1) {
                row.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            }
            parent.addView(row, ui.lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ui.dp(8) })
        }
    }

}
