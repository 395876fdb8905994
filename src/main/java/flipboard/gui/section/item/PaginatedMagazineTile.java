/*
 * Draws one magazine page in a carousel. The magazine's title, byline and an optional promoted
 * label sit inside a bordered box, and the description and follow button sit below it. The
 * carousel gives the page size through setSize, and onMeasure reads that stored size. So setSize
 * must run before measuring, or the border is measured at 0 by 0. onMeasure sizes the box to
 * exactly that page and fits the text inside it. onLayout centres the whole stack vertically, and
 * applyScrollOffset fades the parts below the box as the page scrolls away.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import flipboard.core.R;
import flipboard.gui.CarouselView;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.FollowButton;
import flipboard.model.FeedItem;
import flipboard.service.SettingsPreferencesKt;
import flipboard.service.Section;

/**
 * Magazine tile shown as a page of a {@link CarouselView}.
 */
public class PaginatedMagazineTile extends FLViewGroup implements CarouselView.CarouselItem {
    private FLTextView titleView;
    private FLTextView subtitleView;
    private FLTextView promotedLabel;
    private View whiteBorder;
    private FLTextView descriptionView;
    /**
     * Its visibility is set once in onFinishInflate from the "follow_button_hidden" setting, and
     * every later use checks for GONE before touching it.
     */
    public FollowButton followButton;

    /**
     * Inset between the border edge and the text inside it, read from R.dimen.item_space in
     * onFinishInflate.
     */
    private int itemSpace;
    /**
     * Page width and height stored by setSize, and zero until it is called.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Height onLayout reserves for a visible follow button: the follow_check drawable's intrinsic
     * height, not the button's measured height.
     */
    private int followCheckHeight;

    public PaginatedMagazineTile(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setSize(int width, int height) {
        // Only stores the size and asks for no new layout, so the values take effect at the next
        // measure pass.
        itemWidth = width;
        itemHeight = height;
    }

    @Override
    public void applyScrollOffset(float scrollOffset) {
        // An offset of 0 gives full opacity and 1 gives none. For example, an offset of 0.5 sets
        // the button to 0.5 and the description to 0.25, so the description reaches 0 at an offset
        // of 0.75.
        float alpha = 1.0f - Math.abs(scrollOffset);
        if (descriptionView != null) {
            descriptionView.setAlpha(alpha - 0.25f);
        }
        if (followButton != null && followButton.getVisibility() != GONE) {
            followButton.setAlpha(alpha);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (FLTextView) findViewById(R.id.title);
        subtitleView = (FLTextView) findViewById(R.id.sub_title);
        promotedLabel = (FLTextView) findViewById(R.id.promoted_label);
        whiteBorder = findViewById(R.id.white_border);
        descriptionView = (FLTextView) findViewById(R.id.description);
        followButton = (FollowButton) findViewById(R.id.follow_button);
        if (followButton != null) {
            // The setting is read only at inflate time, so changing it later does not affect tiles
            // that already exist.
            boolean showFollowButton = !SettingsPreferencesKt.getFlipboardSettings().getBoolean("follow_button_hidden", false);
            followButton.setVisibility(showFollowButton ? VISIBLE : GONE);
        }

        Context context = getContext();
        itemSpace = context.getResources().getDimensionPixelSize(R.dimen.item_space);
        // The item_space dimension and this drawable height are cached here for onMeasure and
        // onLayout.
        followCheckHeight = ResourcesCompat.getDrawable(getResources(), R.drawable.follow_check, null).getIntrinsicHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int myLeft = getPaddingLeft();
        int leftOffset = right - left - getPaddingRight();

        int availableHeight = bottom - top - getPaddingBottom() - getPaddingTop(); // on this, subtract margins and child dimensions for the constant/fixed size child views
        int topBound = getPaddingTop();

        // calculate the dynamic spacing
        availableHeight -= heightOf(whiteBorder);
        // A hidden follow button takes no height, so the stack moves to stay centred.
        if (followButton != null && followButton.getVisibility() != GONE) {
            availableHeight -= followCheckHeight;
        }
        if (descriptionView != null) {
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) descriptionView.getLayoutParams();
            final int dynamicMargins = lp.topMargin + lp.bottomMargin;
            // Three description lines are always reserved, whatever the real text length, so the
            // box sits at the same height on every page.
            final int dynamicContent = descriptionView.getLineHeight() * 3;
            availableHeight -= dynamicMargins + dynamicContent;
        }

        // Example with no padding: a height of 1000, a border of 600, a follow check of 40,
        // margins of 20 and a line height of 30 leave 1000 - 600 - 40 - 110 = 250, so the border's
        // top lands at 125.
        topBound += availableHeight / 2; // anchor everything from middle
        // layoutDown returns the height placed, so this is the border's bottom edge.
        int childBottomBound = topBound + layoutDown(whiteBorder, topBound, myLeft, leftOffset, Gravity.CENTER_HORIZONTAL);

        // title and subtitle start one item space below the top of the border view
        int childTop = topBound + itemSpace;
        // The title is laid out from the box's top inset, and the subtitle follows directly below
        // it with no gap.
        int childHeight = layoutDown(titleView, childTop, myLeft, leftOffset, Gravity.CENTER_HORIZONTAL);
        childTop += childHeight;
        layoutDown(subtitleView, childTop, myLeft, leftOffset, Gravity.CENTER_HORIZONTAL);

        // The label is laid upward from one inset above the border's bottom, so it hugs the box's
        // lower edge whatever its own height.
        if (promotedLabel != null && promotedLabel.getVisibility() != GONE) {
            // "promoted_label" ends one item space above the bottom of the border view
            layoutUp(promotedLabel, topBound + whiteBorder.getMeasuredHeight() - itemSpace, myLeft, leftOffset, Gravity.CENTER_HORIZONTAL);
        }

        // description and follow button go below the border view
        childHeight = layoutDown(descriptionView, childBottomBound, myLeft, leftOffset, Gravity.CENTER_HORIZONTAL);
        // The follow button starts where the description ends, so a shorter description moves the
        // button up.
        childBottomBound += childHeight;
        layoutDown(followButton, childBottomBound, myLeft, leftOffset, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int itemWidth = this.itemWidth;
        final int itemHeight = this.itemHeight;

        // The border fills the whole page size exactly and defines the box the text is laid into.
        whiteBorder.measure(
                MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY)
        );
        // The text inside the box is kept one inset from each side; for example, a width of 600
        // with an inset of 16 gives 568.
        final int contentWidth = itemWidth - itemSpace * 2;
        titleView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        if (promotedLabel != null && promotedLabel.getVisibility() != GONE) {
            promotedLabel.measure(
                    MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
        }
        subtitleView.measure(
                MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The height left after the box is shared by the follow button and then the description,
        // which gets whatever remains.
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        availableHeight -= itemHeight;

        if (followButton != null && followButton.getVisibility() != GONE) {
            followButton.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );
            availableHeight -= followButton.getMeasuredHeight();
        }

        // description text may be wider than the border view
        if (descriptionView != null) {
            // The description is limited to the border width plus two insets across, and to the
            // leftover height down.
            descriptionView.measure(
                    MeasureSpec.makeMeasureSpec(itemWidth + itemSpace * 2, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST)
            );
        }

        // The tile takes the full size of both specs whatever their mode.
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
        );
    }

    /**
     * It needs onFinishInflate to have run, because titleView and subtitleView are used without a
     * null check.
     */
    public void setItem(FeedItem item) {
        titleView.setText(item.getTitle());
        String byLine;
        // A missing or empty author clears the byline instead of formatting the template with
        // nothing.
        if (item.getAuthorDisplayName() != null && !item.getAuthorDisplayName().isEmpty()) {
            byLine = String.format(getResources().getString(R.string.toc_magazine_byline), item.getAuthorDisplayName());
        } else {
            byLine = "";
        }
        subtitleView.setText(byLine);
        if (descriptionView != null) {
            descriptionView.setText(item.getDescription());
        }
        // A hidden follow button gets no section, so it stays unbound.
        if (followButton != null && followButton.getVisibility() != GONE) {
            Section section = new Section(item);
            followButton.setSection(section);
            followButton.setInverted(true);
            followButton.setShowFollowState(true);
            followButton.setFrom("pagebox");
        }

        // Only sponsored items show the label. They use the item's reason text when it is
        // non-empty and fall back to the generic sponsored title otherwise, and all other items
        // hide the label so measure and layout skip it.
        if (promotedLabel != null) {
            final boolean isAd = item.isSponsored();
            if (isAd) {
                if (item.getReason() != null && !TextUtils.isEmpty(item.getReason().getText())) {
                    promotedLabel.setText(item.getReason().getText());
                } else {
                    promotedLabel.setText(getResources().getString(R.string.sponsored_title));
                }
                promotedLabel.setVisibility(VISIBLE);
            } else {
                promotedLabel.setVisibility(GONE);
            }
        }
    }
}
