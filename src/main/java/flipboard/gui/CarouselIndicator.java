/*
 * Draws a carousel position indicator, either as a row of dots or as a horizontal bar with a
 * highlighted segment that moves as the user swipes. The constructor picks the mode once by
 * comparing the style string with a string resource. The owner sets the number of indicators with
 * setIndicatorCount and pushes scroll state with setScrollPosition. Each redraw reads
 * selectedIndex and pageOffset to place the highlight. In bar mode the colors also depend on the
 * CarouselView's isPageValid answers for the current and next page, and blend across pageOffset
 * when those two pages disagree.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import util.ScreenUtil;
import flipboard.core.R;

/**
 * A sort of pager indicator, but one that is controlled by scroll events
 * It has two modes of operation, with the decision belonging to the type of carousel being represented
 */
public class CarouselIndicator extends View {

    public CarouselIndicator(Context context, String style, CarouselView carouselView) {
        super(context);
        // The line style turns on bar mode and zeroes dotSizeDp. Field initializers have already
        // run by this point, so the zero replaces the default of 14. dotSize then converts to 0
        // px, so the bar has no top gap.
        if (context.getString(R.string.line).equals(style)) {
            useBarStyle = true;
            dotSizeDp = 0;
        }
        this.carouselView = carouselView;
        // initPaint has to run after the style check because it converts dotSizeDp to pixels.
        // Calling it earlier would keep the 14dp gap in bar mode.
        initPaint();
    }

    private int indicatorCount = 0;
    private CarouselView carouselView;

    /**
     * Number of dots to be drawn.
     */
    public void setIndicatorCount(int indicatorCount){
        // The view's measured size depends on the count, so only a changed count triggers a new
        // layout and redraw.
        if(this.indicatorCount != indicatorCount){
            this.indicatorCount = indicatorCount;
            requestLayout();
            invalidate();
        }
    }
    /**
     * Configurations
     */
    private int dotSizeDp = 14;
    private boolean useBarStyle = false;

    /**
     * Drawing
     */
    private int dotSize;
    private int spacing;
    private int strokeWidth;
    private int dotRadius;
    private Paint paint;
    /**
     * Dots go left to right starting at x = dotRadius, and each step moves one diameter plus
     * spacing. y = dotSize + dotRadius puts them below a dotSize gap, which matches the dot-mode
     * height from onMeasure.
     */
    private void drawDots(Canvas canvas) {
        int x = dotRadius;
        int y = dotSize + dotRadius;
        // Rounds the scroll position to the nearest dot. For index 2, an offset of 0.4 gives (int)
        // 2.9 = 2 and an offset of 0.6 gives (int) 3.1 = 3, so the highlight jumps halfway through
        // a swipe.
        int selectedDrawIndex = (int) (selectedIndex + pageOffset + 0.5f);
        for (int i = 0; i < indicatorCount; i++) {
            int color;
            if (selectedDrawIndex == i) {
                color = getSelectedColor();
            } else {
                color = getUnselectedColor();
            }
            paint.setColor(color);
            canvas.drawCircle(x, y, dotRadius, paint);
            x += 2 * dotRadius + spacing;
        }
    }
    /**
     * The usable width (full width minus spacing on each side) is split into indicatorCount equal
     * segments by integer division, which truncates. This expects indicatorCount above zero, since
     * integer division by zero throws. Three rectangles are drawn: unselected up to the selected
     * segment, the selected segment itself, and unselected from there to the right edge.
     */
    private void drawBar(Canvas canvas) {
        int dotWidth = Math.round((getWidth() - 2 * spacing) / indicatorCount);
        int dotHeight = dotSize + strokeWidth;
        // The selected segment's left edge moves continuously with the scroll. For example, with
        // spacing 48, dotWidth 100, index 1 and offset 0.5, it sits at 48 + 150 = 198.
        float selectedDotRight = spacing + dotWidth * (selectedIndex + pageOffset);
        paint.setColor(getUnselectedColor());
        canvas.drawRect(spacing, dotSize, selectedDotRight, dotHeight, paint);

        paint.setColor(getSelectedColor());
        canvas.drawRect(selectedDotRight, dotSize, selectedDotRight+dotWidth, dotHeight, paint);

        paint.setColor(getUnselectedColor());
        canvas.drawRect(selectedDotRight+dotWidth, dotSize, getWidth() - spacing, dotHeight, paint);
    }
    private void initPaint(){
        dotSize = ScreenUtil.dpToPx(dotSizeDp, getContext());

        spacing = ScreenUtil.dpToPx(16,getContext());
        strokeWidth = ScreenUtil.dpToPx(2, getContext());
        dotRadius = ScreenUtil.dpToPx(3,getContext());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.white_50));
    }
    /**
     * Mid-scroll (non-zero offset), the page being approached is selectedIndex + 1, so that page's
     * validity decides the colors. At rest the current page decides.
     */
    private boolean isTargetPageValid() {
        boolean targetValid;
        if (pageOffset == 0) {
            targetValid = carouselView.isPageValid(selectedIndex);
        } else {
            targetValid = carouselView.isPageValid(selectedIndex + 1);
        }
        return targetValid;
    }

    /**
     * True only mid-scroll when the current and next pages differ in validity, which is the one
     * case where the colors blend.
     */
    private boolean hasMixedPages() {
        return pageOffset > 0 && carouselView.isPageValid(selectedIndex) != carouselView.isPageValid(selectedIndex + 1);
    }

    /**
     * In dot mode this always returns white. In bar mode it returns white for a valid target page
     * and brand red for an invalid one, blending by pageOffset when the pages are mixed. For
     * example, with the current page invalid, the next page valid and an offset of 0.25,
     * blendARGB(red, white, 0.25) gives a color a quarter of the way to white.
     */
    private int getSelectedColor() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.white);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.brand_red);
        if (useBarStyle) {
            if (hasMixedPages()) {
                if (isTargetPageValid()) {
                    selectedColor = ColorUtils.blendARGB(unselectedColor, selectedColor, pageOffset);
                } else {
                    selectedColor = ColorUtils.blendARGB(selectedColor, unselectedColor, pageOffset);
                }
            } else {
                selectedColor = isTargetPageValid() ? selectedColor : unselectedColor;
            }
        }
        return selectedColor;
    }

    /**
     * Follows the same rules as getSelectedColor, but with white_50 for a valid page and
     * separator_light for an invalid one. These colors fill the unhighlighted dots and bar
     * sections.
     */
    private int getUnselectedColor() {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.white_50);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.separator_light);
        if (useBarStyle) {
            if (hasMixedPages()) {
                if (isTargetPageValid()) {
                    selectedColor = ColorUtils.blendARGB(unselectedColor, selectedColor, pageOffset);
                } else {
                    selectedColor = ColorUtils.blendARGB(selectedColor, unselectedColor, pageOffset);
                }
            } else {
                selectedColor = isTargetPageValid() ? selectedColor : unselectedColor;
            }
        }
        return selectedColor;
    }
    /**
     * Tracking
     */
    private int selectedIndex = 0;
    private float pageOffset = 0;
    /**
     * pageOffset is the fraction of the way toward the next page. It also serves directly as the
     * blend ratio in the color methods.
     */
    public void setScrollPosition(int selectedIndex, float pageOffset) {
        this.selectedIndex = selectedIndex;
        this.pageOffset = pageOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas){
        if (useBarStyle) {
            drawBar(canvas);
        }else{
            drawDots(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        int width = 0;
        int height = 0;
        // With no indicators the view takes no space.
        if (indicatorCount == 0) {
            setMeasuredDimension(width,height);
        } else {
            // Bar mode takes the whole offered width, whatever the spec mode, and a height of
            // dotSize plus the stroke.
            if (useBarStyle) {
                width = MeasureSpec.getSize(widthMeasureSpec);
                height = dotSize + strokeWidth;
                setMeasuredDimension(width, height);
            } else {
                // Dot mode fits the dots exactly. For example, 5 dots of radius 3dp are 6dp each,
                // plus 4 gaps of 16dp, giving 30 + 64 = 94dp wide. The height is 6 + 2 × 14 =
                // 34dp.
                int neededWidth = dotRadius * 2;
                width = (indicatorCount * neededWidth) + (indicatorCount - 1) * spacing;
                height = neededWidth + dotSize + dotSize;
                setMeasuredDimension(width, height);
            }
        }
    }
}
