/*
 * Plain JVM table of NativeCarousel.swipeStep results: each row passes four integers and expects
 * 1, -1 or 0, and a first argument equal to the third, 24, gives 0.
 */
package com.lorrotix.app

import org.junit.Assert.assertEquals
import org.junit.Test

class SwipeStepTest {
    @Test fun `swipeStep ignores the slop, follows a long drag, else the fling`() {
        assertEquals(0, NativeCarousel.swipeStep(24, 1000, 24, 1))
        assertEquals(0, NativeCarousel.swipeStep(300, 0, 24, 1))
        assertEquals(1, NativeCarousel.swipeStep(200, 1000, 24, -1))
        assertEquals(-1, NativeCarousel.swipeStep(-300, 1000, 24, 0))
        assertEquals(-1, NativeCarousel.swipeStep(100, 1000, 24, -1))
        assertEquals(0, NativeCarousel.swipeStep(-100, 1000, 24, 0))
    }
}
