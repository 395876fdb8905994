package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import flipboard.core.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.util.ImageLoader;
import flipboard.gui.section.ItemLinkOpener;
import util.ScreenUtil;
import util.StringFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the avatars of friends who shared items, with a "shared by" summary below them.
 */
public class FriendAvatarsView extends FLViewGroup {

    private int maxAvatars;

    private FLStaticTextView summaryText;

    private List<ImageView> avatarViews;

    private int avatarSize;
    private int avatarSpacing;

    public FriendAvatarsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        Context context = getContext();
        // Shared-by summary
        summaryText = new FLStaticTextView(context);
        summaryText.setTextColor(ContextCompat.getColor(context, R.color.grey_text_attribution));
        summaryText.setTextSize(1, 13);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = getResources().getDimensionPixelOffset(R.dimen.item_space_very_small);
        addView(summaryText, params);
        // Calculate max number of authors to show based on how many
        // such avatars can fit in one row
        avatarSize = getResources().getDimensionPixelSize(R.dimen.author_icon_size);
        avatarSpacing = getResources().getDimensionPixelSize(R.dimen.item_space);
        // Upper bound on avatars, from screen width with integer division rounding down, e.g. 1080
        // / (40 + 10) = 21. Spacing is counted for every avatar though the first has no left
        // margin.
        maxAvatars = ScreenUtil.getScreenWidth() / (avatarSize + avatarSpacing);
        avatarViews = new ArrayList<>(maxAvatars);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int height = (b - t) - getPaddingBottom();
        // Start with author images
        int x = left;
        for (ImageView v : avatarViews) {
            // Each avatar starts where the previous one ended, using the advance layoutInline
            // returns.
            x += FLViewGroup.layoutInline(v, x, top, height, Gravity.TOP);
        }
        // Summary text below avatar
        FLViewGroup.layoutInline(summaryText, left, top, height, Gravity.BOTTOM);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int largestChildHeight = 0;

        int measuredWidth = 0;
        // With a zero width nothing is measured and no avatar's visibility changes; the height
        // then comes from the summary alone.
        if (width > 0) {
            // The real width can hold fewer avatars than maxAvatars, e.g. 300 / (40 + 10) = 6.
            // Extra avatars are set GONE rather than removed, so avatarViews keeps every avatar
            // setItems created.
            int actualAvatars = (width / (avatarSize + avatarSpacing));
            int count = avatarViews.size();
            for (int i = 0; i < count; i++) {
                View avatarView = avatarViews.get(i);
                if (i < actualAvatars) {
                    avatarView.setVisibility(VISIBLE);
                    measureChildView(avatarView, widthMeasureSpec, heightMeasureSpec);
                    int childWidth = widthOf(avatarView);
                    measuredWidth += childWidth;
                    largestChildHeight = Math.max(largestChildHeight, heightOf(avatarView));
                } else {
                    avatarView.setVisibility(GONE);
                }
            }
        }
        measureChildView(summaryText, widthMeasureSpec, heightMeasureSpec);
        measuredWidth = Math.max(measuredWidth, widthOf(summaryText));
        // Avatars sit above the summary, so the heights add; the width is the wider of the avatar
        // row and the summary.
        int measuredHeight = largestChildHeight + heightOf(summaryText);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setInverted(boolean inverted) {
        summaryText.setTextColor(inverted ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.grey_text_attribution));
    }

    public void setItems(List<FeedItem> items) {
        // Old avatars are removed first so repeated calls replace the row instead of adding to it.
        for (View v : avatarViews) {
            removeView(v);
        }
        avatarViews.clear();
        int statusesFound = 0;
        // Show the avatars of status authors
        int count = items.size();
        // Items must not be null. Only status items with a valid author image URL and an author
        // section link are counted, and the loop stops after maxAvatars of them.
        for (int i = 0; i < count && statusesFound < maxAvatars; i++) {
            FeedItem item = items.get(i);
            if (item.isStatus() && !TextUtils.isEmpty(item.getAuthorImage())) {
                final FeedSectionLink sectionLink = item.getAuthorSectionLink();
                if (sectionLink != null) {
                    final ImageView avatar = new ImageView(getContext());
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(avatarSize, avatarSize);
                    // No left margin on the first avatar keeps the row flush with the left
                    // padding.
                    if (statusesFound > 0) {
                        params.leftMargin = avatarSpacing;
                    }
                    ImageLoader.with(getContext())
                            .circleCrop()
                            .placeholder(R.drawable.avatar_default)
                            .load(item.getAuthorImage())
                            .into(avatar);
                    addView(avatar, params);
                    avatarViews.add(avatar);
                    statusesFound++;
                    avatar.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ItemLinkOpener.fromLink(sectionLink).open(getContext(), "layout");
                        }
                    });
                }
            }
        }
        // The count is the number of avatars added, which is capped at maxAvatars, not the number
        // of items.
        summaryText.setText(StringFormatter.format(getResources().getString(R.string.shared_by_n_of_your_friends), statusesFound));
    }
}
