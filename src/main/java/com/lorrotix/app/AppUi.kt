/*
 * Builds the native screens' views in code for the current palette, in the manner of
 * MainActivity's own helpers: sizes in dp, rounded shapes with a ripple, full-width buttons, chips,
 * tiles, list rows and pictures. columns tells how many cards share a row on this screen.
 */
package com.lorrotix.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Built for one Context, and the palette is read once, here: views made by this instance keep the
 * colours that were in force when it was created, even if the appearance is changed later.
 */
class AppUi(val context: Context) {
    /**
     * navy, blue, muted, pale and gold below are getters over this one palette, so they only
     * rename its fields.
     */
    val palette = AppAppearance.palette(context)
    val navy get() = palette.text
    val blue get() = palette.accent
    val muted get() = palette.secondary
    val pale get() = palette.page
    val gold get() = palette.gold
    /**
     * Unlike the other colours, white does not follow the palette.
     */
    val white = Color.WHITE

    /**
     * Two cards share a row on screens at least 360 dp wide, otherwise one.
     */
    val columns = if (context.resources.configuration.screenWidthDp >= 360) 2 else 1

    /**
     * Each tone pairs a background for the light palette with one for the dark palette; tonalShape
     * picks between them by palette.dark.
     */
    enum class Tone(val light: Int, val dark: Int) {
        ICE(0xFFE1F0F9.toInt(), 0xFF1F3E57.toInt()),
        SAND(0xFFFBEFD8.toInt(), 0xFF433C2C.toInt()),
        MINT(0xFFDFF4EA.toInt(), 0xFF1E443A.toInt()),
        LILAC(0xFFECE7F8.toInt(), 0xFF36304F.toInt())
    }

    /**
     * What tileView needs for one card: icon is a name passed on to Icon, and onClick runs when
     * the card is pressed.
     */
    class Tile(val title: String, val subtitle: String, val icon: String, val tone: Tone, val onClick: () -> Unit)

    /**
     * Converts dp to whole pixels, rounded to the nearest: at density 2.625, dp(44) is 115.5 + 0.5
     * = 116 px. The rounding holds only for non-negative input, which is why lp keeps the negative
     * layout constants away from it.
     */
    fun dp(value: Int) = (value * context.resources.displayMetrics.density + .5f).toInt()

    /**
     * Non-negative sizes are dp; MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through.
     */
    fun lp(w: Int, h: Int) = LinearLayout.LayoutParams(if (w >= 0) dp(w) else w, if (h >= 0) dp(h) else h)

    /**
     * textSize is set in sp. Without font padding the text box hugs the glyphs, so the dp gaps
     * between lines are the real spacing.
     */
    fun text(value: String, size: Float, color: Int = navy, bold: Boolean = false): TextView =
        TextView(context).apply {
            text = value
            textSize = size
            setTextColor(color)
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            includeFontPadding = false
        }

    fun label(text: String): TextView = this.text(text, 12f, blue, true).apply { letterSpacing = .08f }

    fun heading(text: String, size: Float = 20f): TextView = this.text(text, size, navy, true)

    /**
     * Adds a 1 px wide, dp-tall empty view; it works as vertical spacing in a vertical
     * LinearLayout such as column().
     */
    fun gap(parent: ViewGroup, dp: Int) {
        parent.addView(View(context), LinearLayout.LayoutParams(1, dp(dp)))
    }

    /**
     * The same padding goes on all four sides.
     */
    fun column(padding: Int = 0): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
    }

    fun shape(color: Int = palette.card, r: Int = 18): GradientDrawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(r).toFloat()
    }

    fun tonalShape(tone: Tone, r: Int = 24) = shape(if (palette.dark) tone.dark else tone.light, r)

    /**
     * With no mask layer, the ripple is clipped to the background, so it follows the rounded
     * corners.
     */
    private fun ripple(background: Drawable): RippleDrawable {
        // The pressed tint differs between the dark and light palettes.
        val pressed = if (palette.dark) 0x337DD5F5 else 0x1800688F
        return RippleDrawable(ColorStateList.valueOf(pressed), background, null)
    }

    /**
     * Replaces any background the view already has with a ripple over a rounded shape. Focusable
     * lets a keyboard or D-pad reach it.
     */
    fun clickable(view: View, color: Int = palette.card, r: Int = 18, onClick: () -> Unit) {
        view.background = ripple(shape(color, r))
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener { onClick() }
    }

    /**
     * Text on gold takes the brand colour so that it stays readable; on any other colour it is
     * white.
     */
    fun button(label: String, color: Int = palette.primary, icon: String? = null, onClick: () -> Unit): TextView {
        val foreground = if (color == gold) palette.brand else palette.onPrimary
        return text(label, 15f, foreground, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(18), dp(16), dp(18), dp(16))
            minimumHeight = dp(52)
            if (icon != null) {
                // setCompoundDrawablesRelative draws a drawable only at the bounds already set on
                // it, hence setBounds first; relative placement puts the icon at the start side,
                // which is on the right in right-to-left layouts.
                setCompoundDrawablesRelative(Icon(icon, foreground).apply { setBounds(0, 0, dp(20), dp(20)) }, null, null, null)
                compoundDrawablePadding = dp(10)
            }
            // Buttons use a 16 dp corner, not the card default of 18.
            clickable(this, color, 16, onClick)
        }
    }

    /**
     * A selected chip is bold text on the primary fill; an unselected one is navy on the card
     * colour.
     */
    fun chip(label: String, selected: Boolean = false, onClick: () -> Unit): TextView =
        text(label, 14f, if (selected) palette.onPrimary else navy, selected).apply {
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(10), dp(16), dp(10))
            minimumHeight = dp(44)
            isSelected = selected
            clickable(this, if (selected) palette.primary else palette.card, 22, onClick)
        }

    /**
     * Icons are hidden from accessibility; the label or contentDescription of the surrounding view
     * carries the meaning.
     */
    fun icon(name: String, size: Int, color: Int = blue): ImageView = ImageView(context).apply {
        setImageDrawable(Icon(name, color))
        layoutParams = lp(size, size)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * The corner radius is a third of size and the icon half of it, centred: for size 44, the
     * radius is 44 / 3 = 14 dp and the icon is 22 dp.
     */
    fun iconBadge(icon: String, tone: Tone, size: Int): View = FrameLayout(context).apply {
        background = tonalShape(tone, size / 3)
        val inner = size / 2
        addView(this@AppUi.icon(icon, inner), FrameLayout.LayoutParams(dp(inner), dp(inner), Gravity.CENTER))
    }

    /**
     * The title is also the card's contentDescription, so the card is announced, and can be found,
     * as a whole.
     */
    fun tileView(tile: Tile): View = column(16).apply {
        addView(iconBadge(tile.icon, tile.tone, 44), lp(44, 44))
        gap(this, 12)
        addView(text(tile.title, 16f, navy, true))
        gap(this, 4)
        addView(text(tile.subtitle, 13f, muted))
        clickable(this, r = 22, onClick = tile.onClick)
        contentDescription = tile.title
    }

    /**
     * Splits the tiles into rows of columns: 5 tiles with 2 columns give rows of 2, 2 and 1, and
     * cardRow pads the last row. No tiles add nothing.
     */
    fun tileGrid(parent: ViewGroup, vararg tiles: Tile) {
        tiles.toList().chunked(columns).forEach { row ->
            parent.addView(cardRow(row.map(::tileView), columns), lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) })
        }
    }

    /**
     * Cards share the row equally; a short last row is filled with empty space so its cards keep
     * the same width as the full rows'.
     */
    fun cardRow(cards: List<View>, columns: Int): LinearLayout = LinearLayout(context).apply {
        (0 until maxOf(columns, cards.size)).forEach { index ->
            val params = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply { if (index > 0) marginStart = dp(12) }
            // Slots past the last card get an empty View, for example a blank second half when one
            // card is in a 2-column row. If there are more cards than columns, every card is still
            // added and each gets narrower.
            addView(cards.getOrNull(index) ?: View(context), params)
        }
    }

    /**
     * A full-width list row: an ICE badge, then a title and subtitle column that takes the
     * remaining width by weight, then a muted "next" arrow, all one clickable card.
     */
    fun row(parent: ViewGroup, title: String, subtitle: String, icon: String, onClick: () -> Unit) {
        parent.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            addView(iconBadge(icon, Tone.ICE, 40), lp(40, 40))
            addView(column().apply {
                setPadding(dp(12), 0, dp(8), 0)
                addView(text(title, 16f, navy, true))
                gap(this, 4)
                addView(text(subtitle, 13f, muted))
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(this@AppUi.icon("next", 20, muted))
            clickable(this, onClick = onClick)
            contentDescription = title
        }, lp(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(10) })
    }

    /**
     * The picture arrives later through repository.image, which sets the bitmap on the main thread
     * and drops it if the view was meanwhile asked for another address.
     */
    fun image(
        repository: CatalogRepository,
        url: String,
        height: Int,
        scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP,
        surface: Boolean = false
    ): ImageView = ImageView(context).apply {
        this.scaleType = scaleType
        // Together with the padding, this clips the picture inside the padded area.
        cropToPadding = true
        layoutParams = lp(MATCH_PARENT, height)
        // surface fills the area behind the picture with palette.imageSurface, which shows while
        // the picture loads and wherever it does not cover the view.
        if (surface) setBackgroundColor(palette.imageSurface)
        repository.image(this, url)
    }

    /**
     * Picks a bundled picture by exact category text: "Cocina" gets the stoves picture, and any
     * other value, such as "Hogar" or "Centros de lavado", gets ic_maintenance.
     */
    fun appliance(item: CatalogItem, height: Int): ImageView = ImageView(context).apply {
        setImageResource(
            when (item.category) {
                "Lavadoras" -> R.drawable.appliance_lavadoras
                "Secadoras" -> R.drawable.appliance_secadoras
                "Refrigeradoras" -> R.drawable.appliance_refrigeradoras
                "Calentadores" -> R.drawable.appliance_calentadores
                "Cocina" -> R.drawable.appliance_estufas
                else -> R.drawable.ic_maintenance
            }
        )
        // FIT_CENTER shows the whole picture, letterboxed, where CENTER_CROP would cut its edges.
        scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = lp(MATCH_PARENT, height)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}
