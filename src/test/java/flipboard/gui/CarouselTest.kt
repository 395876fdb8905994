package flipboard.gui

import android.view.View.MeasureSpec
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarouselTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun CarouselIndicator.measured(): Pair<Int, Int> {
        measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST))
        return measuredWidth to measuredHeight
    }

    @Test
    fun indicatorIsABarForTheLineStyleAndDotsOtherwise() {
        val carousel = CarouselView(context)
        val bar = CarouselIndicator(context, "line", carousel).apply { setIndicatorCount(4) }
        // The bar fills the width; it is only its 2 dp stroke high.
        assertEquals(1000 to 2, bar.measured())
        // Four 6 dp dots with 16 dp between them, 14 dp above and below; a bar made before changes none of it.
        val dots = CarouselIndicator(context, "dots", carousel).apply { setIndicatorCount(4) }
        assertEquals(4 * 6 + 3 * 16 to 6 + 2 * 14, dots.measured())
        dots.setIndicatorCount(0)
        assertEquals(0 to 0, dots.measured())
    }
}
