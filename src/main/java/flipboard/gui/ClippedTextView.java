package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

import util.CollectionUtil;

/**
 * Text view that clips its text to display in two colors
 */
public class ClippedTextView extends FLTextView {
    /**
     * Pixel bounds of the highlighted band, kept within 0 to the view width by setRangeColors.
     */
    private int clipStart;
    private int clipEnd;
    private int baseColor;
    private int highlightColor;

    public ClippedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A partial, non-empty range draws the text three times under clip rects: base, highlight,
        // then base again.
        if ((clipStart > 0 || clipEnd < getWidth()) && clipStart != clipEnd) {
            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(0, 0, clipStart, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(highlightColor);
            canvas.clipRect(clipStart, 0, clipEnd, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(clipEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();
        } else {
            // A range covering the full width draws everything highlighted. An empty range draws
            // everything in the base color.
            if (clipStart == 0 && clipEnd == getWidth()) {
                setTextColor(highlightColor);
            } else {
                setTextColor(baseColor);
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Set the range start and end colors. Start and end are clamped to the view's width.
     * @param baseColor color for unhighlighted portions of text
     * @param highlightColor color for highlighted portions of text
     * @param startIndex pixel location of the start
     * @param endIndex pixel location of the end
     */
    public void setRangeColors(int baseColor, int highlightColor, int startIndex, int endIndex) {
        this.baseColor = baseColor;
        this.highlightColor = highlightColor;
        // Clamping uses the current width, so a call made before layout (width 0) clamps both ends
        // to 0.
        startIndex = CollectionUtil.clamp(startIndex, 0, getWidth());
        endIndex = CollectionUtil.clamp(endIndex, 0, getWidth());
        // Only a change of range triggers a redraw. New colors alone are picked up on the next
        // draw.
        if (startIndex != clipStart || endIndex != clipEnd) {
            clipStart = startIndex;
            clipEnd = endIndex;
            invalidate();
        }
    }
}
