/*
 * Shows a numbered post entry with a number label, a title and an excerpt. setNumber must be
 * called before bindItem, because bindItem writes the stored number, which is 0 by default, into
 * the label. onMeasure picks where the number goes: left of the text on tablets, above it
 * elsewhere. It stores that choice in numberPosition, which onLayout reads, so layout follows the
 * last measure. Tablets also get item_space padding on all four sides from the constructor.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.AttributionText;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

public class PostItemEnumeratedView extends ViewGroup implements FeedItemView {
    private final int spacing;
    /**
     * Read only in bindItem, so calling setNumber after binding does not change the shown label.
     */
    private int number;
    private FeedItem item;
    private FLStaticTextView titleView;
    private FLStaticTextView excerptView;
    private FLStaticTextView postNumberView;
    /**
     * Null before the first measure, in which case onLayout takes the number-on-top branch.
     */
    private NumberPosition numberPosition;

    public PostItemEnumeratedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        final boolean paddedItem = FlipboardManager.getInstance().isTablet();
        if (paddedItem) {
            setPadding(spacing, spacing, spacing, spacing);
        }
    }

    @Override
    public boolean setTopInset(int inset) {
        // The inset is ignored, and returning false reports that it was not applied.
        return false;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void bindItem(Section section, Section parent, FeedItem item) {
        this.item = item;
        // The bound item is also stored as the view's tag.
        setTag(item);

        final String title = AttributionText.getTitle(item);
        titleView.setText(title);
        excerptView.setText(AttributionText.getExcerpt(item));
        postNumberView.setText(String.valueOf(number));
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity)getContext()).registerForContextMenu(this);

        titleView = (FLStaticTextView) findViewById(R.id.title);
        excerptView = (FLStaticTextView) findViewById(R.id.excerpt);
        postNumberView = (FLStaticTextView) findViewById(R.id.post_number);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childTop = getPaddingTop();
        int childLeft = getPaddingLeft();
        int childRight = childLeft + postNumberView.getMeasuredWidth();
        int childBottom = childTop + postNumberView.getMeasuredHeight();
        postNumberView.layout(childLeft, childTop, childRight, childBottom);

        // With the number on the left, the title starts one spacing to its right at the same top.
        // With the number on top, the title starts directly beneath it with no gap.
        if (numberPosition == NumberPosition.numberLeft) {
            childLeft = childRight + spacing;
        } else {
            childTop = childBottom;
        }
        childBottom = childTop + titleView.getMeasuredHeight();
        titleView.layout(childLeft, childTop, childLeft + titleView.getMeasuredWidth(), childBottom);

        // The excerpt always sits one spacing below the title, in the same column.
        childTop = childBottom + spacing;
        childBottom = childTop + excerptView.getMeasuredHeight();
        excerptView.layout(childLeft, childTop, childLeft + excerptView.getMeasuredWidth(), childBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The view takes the full spec sizes, and the children share what is left inside the
        // padding.
        setMeasuredDimension(widthSize, heightSize);
        // The number is measured with no limit, so it always gets its natural size.
        postNumberView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED));

        int availableWidth = widthSize - getPaddingLeft() - getPaddingRight();
        int availableHeight = heightSize - getPaddingTop() - getPaddingBottom();

        // Example on a tablet with a width of 500, padding of 16, a number width of 40 and spacing
        // of 16: the text column is 468 - (40 + 16) = 412.
        if (FlipboardManager.getInstance().isTablet()) {
            numberPosition = NumberPosition.numberLeft;
            availableWidth -= postNumberView.getMeasuredWidth() + spacing;
        } else {
            numberPosition = NumberPosition.numberTop;
            availableHeight -= postNumberView.getMeasuredHeight();
        }

        titleView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        // Held at zero when the title fills the space; the excerpt then gets no room.
        availableHeight = Math.max(0, availableHeight - (titleView.getMeasuredHeight() + spacing));
        excerptView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
    }

    public void setNumber(int number) {
        this.number = number;
    }

    enum NumberPosition {
        numberLeft,
        numberTop
    }
}
