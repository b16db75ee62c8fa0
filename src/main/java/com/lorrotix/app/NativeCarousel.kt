/*
 * Builds a horizontal card pager whose scroll position is driven only by moveTo, which writes
 * state.page, refreshes the controls and scrolls to page × width, either at once or animated.
 * Touches, flings, accessibility actions and the buttons all pause rotation and end in moveTo.
 * Free scrolling that no touch or animation caused is snapped back through settle. Automatic
 * advance is a delayed runnable that re-posts itself after each step and runs only while rotating
 * holds. State comes from the caller and is changed in place, so its holder always sees the
 * current page and pause flag.
 */
package com.lorrotix.app

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.math.roundToInt

/**
 * Horizontal pager that groups cards into pages of `ui.columns` and can
 * advance through them automatically.
 */
class NativeCarousel(
    private val ui: AppUi,
    private val title: String,
    cards: List<View>,
    private val state: State,
    private val interval: Long = 6_000L,
) : LinearLayout(ui.context) {

    /** Current page and whether automatic rotation is paused. */
    data class State(var page: Int = 0, var paused: Boolean = false)

    /**
     * The 12dp gap is split so the two halves always add up to exactly ui.dp(12), even when it is
     * odd: 33 gives 16 and 17.
     */
    private val pageStart = ui.dp(12) / 2
    private val pageEnd = ui.dp(12) - pageStart
    private val pages = cards.chunked(ui.columns).map { ui.cardRow(it, ui.columns).apply { setPadding(pageStart, 0, pageEnd, 0) } }
    private val track = LinearLayout(context).apply { orientation = HORIZONTAL; clipChildren = false; clipToPadding = false }
    // Snaps back to the nearest whole page after free scrolling.
    private val settle = Runnable { moveTo(nearestPage(), animate = false) }
    /**
     * touching blocks snapping during a drag, gestureStart and gesturePage record where the
     * gesture began, and flingStep holds the fling direction as -1, 0 or 1.
     */
    private val strip = object : HorizontalScrollView(context) {
        private var touching = false
        private var gestureStart = 0
        private var gesturePage = 0
        private var flingStep = 0

        // Each page is set to the viewport's exact width before measuring, so page n starts at
        // scrollX = n × width, which moveTo and nearestPage rely on.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val exactWidth = MeasureSpec.getSize(widthMeasureSpec)
            pages.forEach { it.layoutParams.width = exactWidth }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }

        // A width change makes old scroll offsets wrong, so the page is captured before any
        // pending work is cancelled, and the scroll is restored after the new layout.
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            if (w != oldw) {
                val page = state.page
                this@NativeCarousel.removeCallbacks(settle)
                this@NativeCarousel.animation?.cancel()
                post { if (isAttachedToWindow) moveTo(page, animate = false) }
            }
        }

        override fun fling(velocityX: Int) {
            // The native fling is suppressed; only its direction is kept for paging.
            flingStep = velocityX.compareTo(0)
        }

        // Returning false at either end tells the accessibility service that nothing moved; a real
        // step goes through manualStep, so it also pauses rotation.
        override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
            val delta = when (action) {
                AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> 1
                AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> -1
                else -> return super.performAccessibilityAction(action, arguments)
            }
            val target = state.page + delta
            if (target !in 0..lastPage) return false
            manualStep(delta)
            return true
        }

        // ACTION_DOWN records the start before super handles the event; on release the drag is
        // converted into a page step relative to gesturePage, while a cancel returns to it.
        // Example: on page 1 with width 1000, scrollX going from 1000 to 1250 is 250 ≥ 200, so the
        // step is +1 and the target is page 2.
        override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> { touching = true; pauseRotation(); gestureStart = scrollX; gesturePage = state.page; flingStep = 0 }
            }
            val result = super.dispatchTouchEvent(ev)
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                touching = false
                if (isAttachedToWindow) moveTo(gesturePage + if (ev.actionMasked == MotionEvent.ACTION_CANCEL) 0 else swipeStep(scrollX - gestureStart, width, touchSlop, flingStep))
            }
            return result
        }

        // A scroll already sitting on state.page × width needs no settle, which keeps the scrollTo
        // calls in moveTo from re-triggering it. Removing settle before posting it leaves only one
        // pending.
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            // Scrolling that neither comes from a touch nor from the page animation
            // is snapped to the nearest page.
            if (l != oldl && width > 0 && l != state.page * width && !touching && this@NativeCarousel.animation?.isStarted != true) {
                this@NativeCarousel.removeCallbacks(settle)
                this@NativeCarousel.post(settle)
            }
        }
    }
    private val previous = control("back", "$title, página anterior") { manualStep(-1) }
    private val next = control("next", "$title, página siguiente") { manualStep(1) }
    /**
     * Resuming snaps to the nearest page first, so rotation continues from a whole page. The empty
     * label is replaced by updateControls during init.
     */
    private val rotation = control("pause", "") {
        if (state.paused) { state.paused = false; moveTo(nearestPage()); updateControls(); scheduleAdvance() } else pauseRotation()
    }
    private val status = ui.text("", 14f, ui.muted, true).apply { gravity = Gravity.CENTER }
    private val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    /**
     * The step used by automatic advance, flipped at the ends so rotation bounces: with 3 pages it
     * goes 0, 1, 2, 1, 0.
     */
    private var direction = 1
    private var animation: ValueAnimator? = null
    private val visible = Rect()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val advance = Runnable { autoAdvance() }

    /**
     * The navigation row is added only when there is more than one page. The saved page is clamped
     * because the card count may have changed, and with no cards lastPage is 0.
     */
    init {
        orientation = VERTICAL
        pages.forEach { track.addView(it, ui.lp(1, ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = ui.dp(3); bottomMargin = ui.dp(4) }) }
        strip.isHorizontalScrollBarEnabled = false
        strip.isSmoothScrollingEnabled = false
        strip.overScrollMode = OVER_SCROLL_NEVER
        strip.addView(track, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(strip, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (pages.size > 1) {
            val navigation = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(pageStart, 0, pageEnd, 0) }
            navigation.addView(previous, ui.lp(48, 48)); navigation.addView(status, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            navigation.addView(rotation, ui.lp(48, 48).apply { marginEnd = ui.dp(8) }); navigation.addView(next, ui.lp(48, 48))
            addView(navigation, ui.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = ui.dp(4) })
        }
        state.page = state.page.coerceIn(0, lastPage); updateControls()
    }

    private val lastPage get() = (pages.size - 1).coerceAtLeast(0)
    /**
     * Automatic rotation is off under touch exploration or when the system disables animators.
     */
    private val automaticAllowed get() = !accessibility.isTouchExplorationEnabled && ValueAnimator.areAnimatorsEnabled()
    private val rotating get() = lastPage > 0 && !state.paused && automaticAllowed && isAttachedToWindow && isShown && hasWindowFocus()

    private fun control(symbol: String, label: String, action: () -> Unit) = ImageButton(context).apply {
        setImageDrawable(Icon(symbol, ui.blue))
        contentDescription = label
        setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12))
        scaleType = ImageView.ScaleType.FIT_CENTER
        ui.clickable(this, ui.palette.surface, 15, action)
    }

    /**
     * Also hides the rotation button when automatic rotation isn't allowed, so it must run again
     * after focus or settings change.
     */
    private fun updateControls() {
        status.text = "${state.page + 1} de ${pages.size}"
        status.contentDescription = "$title, página ${state.page + 1} de ${pages.size}"
        previous.isEnabled = state.page > 0; next.isEnabled = state.page < lastPage
        previous.alpha = if (previous.isEnabled) 1f else .4f; next.alpha = if (next.isEnabled) 1f else .4f
        rotation.visibility = if (automaticAllowed) VISIBLE else GONE
        rotation.setImageDrawable(Icon(if (state.paused) "play" else "pause", ui.blue))
        rotation.contentDescription = if (state.paused) "Activar avance automático de $title" else "Pausar $title"
    }

    /**
     * Rounds the scroll to a page: with width 1000, scrollX 1400 gives page 1 and 1600 gives page
     * 2. A zero width falls back to state.page.
     */
    private fun nearestPage(): Int =
        if (strip.width > 0) (strip.scrollX.toFloat() / strip.width).roundToInt().coerceIn(0, lastPage) else state.page

    /**
     * Cancels settle and any running animation first, so a stale scroll can't overwrite the new
     * target. state.page changes before scrolling, which means during an animation it already
     * holds the destination.
     */
    private fun moveTo(page: Int, animate: Boolean = true) {
        removeCallbacks(settle)
        animation?.cancel()
        state.page = page.coerceIn(0, lastPage)
        updateControls()
        val target = strip.width * state.page
        if (target == strip.scrollX) return
        if (!animate || !ValueAnimator.areAnimatorsEnabled()) {
            strip.scrollTo(target, 0)
            return
        }
        val animator = ValueAnimator.ofInt(strip.scrollX, target).apply {
            duration = 380L
            addUpdateListener { strip.scrollTo(it.animatedValue as Int, 0) }
        }
        animation = animator
        animator.start()
    }

    /**
     * Reading state.page from the scroll position makes a partly dragged or interrupted scroll
     * count as the page it rests nearest to.
     */
    private fun pauseRotation() { state.paused = true; removeCallbacks(advance); removeCallbacks(settle); animation?.cancel(); state.page = nearestPage(); updateControls() }
    /**
     * The page is captured before pauseRotation rewrites it, so a step taken mid-animation counts
     * from that animation's destination.
     */
    private fun manualStep(delta: Int) { val stable = state.page; pauseRotation(); moveTo(stable + delta) }
    private fun scheduleAdvance() { removeCallbacks(advance); if (rotating) postDelayed(advance, interval) }

    /**
     * Advances only when at least 85% of the strip's height is on screen; otherwise it just
     * reschedules and checks again after the next interval.
     */
    private fun autoAdvance() {
        if (!rotating) return
        if (strip.height > 0 && strip.getLocalVisibleRect(visible) && visible.height() >= strip.height * .85f) {
            if (state.page == 0) direction = 1
            if (state.page == lastPage) direction = -1
            moveTo(state.page + direction)
        }
        scheduleAdvance()
    }

    /**
     * When hidden, a running animation jumps to its target. scheduleAdvance then re-evaluates
     * rotating, which needs isShown, so advance stops while hidden.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) { super.onVisibilityAggregated(isVisible); if (!isVisible) { if (animation?.isStarted == true) moveTo(state.page, animate = false); removeCallbacks(settle) }; scheduleAdvance() }
    /**
     * Losing focus ends any animation at its target. The controls are refreshed because
     * automaticAllowed may have changed, and rotating requires window focus.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) { super.onWindowFocusChanged(hasWindowFocus); if (!hasWindowFocus && animation?.isStarted == true) moveTo(state.page, animate = false); updateControls(); scheduleAdvance() }
    override fun onDetachedFromWindow() { removeCallbacks(advance); removeCallbacks(settle); animation?.cancel(); super.onDetachedFromWindow() }

    companion object {
        /**
         * Page step for a released swipe: none within the touch slop, the drag
         * direction once it covers a fifth of the width, otherwise the fling
         * direction.
         */
        internal fun swipeStep(distance: Int, width: Int, touchSlop: Int, flingStep: Int): Int {
            // With width 1000 and slop 24: distance 10 gives 0, 300 gives 1 since it is at least
            // 1000 / 5 = 200, and 100 returns flingStep.
            val absolute = kotlin.math.abs(distance)
            if (width <= 0 || absolute <= touchSlop) return 0
            if (absolute >= width / 5) return distance.compareTo(0)
            return flingStep
        }
    }
}
