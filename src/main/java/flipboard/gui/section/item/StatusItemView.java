/*
 * Shows a status post's text with an item action bar at the bottom and an optional quotation image
 * at the top. bindItem takes the text, or the first URL when there is no text, and turns section
 * links into brand-red spans. Tapping a span opens the link through SectionRouter on Briefing Plus
 * and through ItemLinkOpener otherwise. onMeasure reads the bound item, so bindItem must run
 * before the first measure. It picks a large, normal or small text size from an area estimate,
 * caps the line count to the height, and hides the quotation and the comment box decoration when
 * they don't fit. onLayout then places the text under the quotation, or centres it when the
 * quotation is hidden.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.flipboard.data.models.ValidSectionLink;

import flipboard.core.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.ItemLinkOpener;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FlipLog;

import kotlin.Unit;

import torrilia.SectionLinkText;
import torrilia.SectionRouter;
import uiutil.UiUtilKt;

public class StatusItemView extends FLViewGroup implements FeedItemView {

    private ItemActionBar actionBar;
    private FLTextView statusText;
    private FeedItem item;
    private ImageView quotationImage;
    /**
     * Extra top space from setTopInset. onMeasure subtracts it from the usable height, and
     * onLayout adds it to the top edge.
     */
    private int topInset = 0;

    public StatusItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setClipToPadding(false);
    }

    private void setTextSizes(int textSizePixel) {
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePixel);
    }

    /**
     * Used as the link-tap callback built in bindItem, and it returns null to fill the Unit result
     * type.
     */
    private Unit openLinkFromItem(FeedItem feedItem, Section section, ValidSectionLink validSectionLink) {

        if (FlipboardManager.getInstance().isBriefingPlus()) {
            SectionRouter.openLink(
                    UiUtilKt.getActivity(this),
                    validSectionLink,
                    true,
                    "layout",
                    null,
                    null,
                    feedItem.getFlintAd(),
                    section,
                    "briefing_plus_unknown"
            );
        } else {
            ItemLinkOpener.forLink(validSectionLink, feedItem.getFlintAd(), section).open(getContext(), "layout");
        }
        return null;
    }

    @Override
    public boolean setTopInset(int inset) {
        topInset = inset;
        // The inset is stored for the next measure and layout, and true reports that it was
        // applied.
        return true;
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

        // The item is stored before this check, so getItem still returns a rejected item. The text
        // keeps its previous value and the action bar is left unbound.
        if (!item.isStatus()) {
            FlipLog.main.warning("StatusItemView got a FeedItem that is not a status: %s", item);
            return;
        }

        setTag(item);
        CharSequence statusContent = null;
        FeedItem sourceItem = item.getPrimaryItem();

        // A status with empty text but at least one URL shows its first URL instead.
        String text = sourceItem.getText();
        if (TextUtils.isEmpty(text)
                && sourceItem.getUrls() != null
                && !sourceItem.getUrls().isEmpty()) {
            text = sourceItem.getUrls().get(0);
        }

        // When both text and URLs are empty, statusContent stays null and the text view is
        // cleared.
        if (!TextUtils.isEmpty(text)) {
            // Tapped links open with the parent section passed in, not the item's own section.
            statusContent = SectionLinkText.format(
                    text,
                    sourceItem.getSectionLinks(),
                    getResources().getColor(R.color.brand_red),
                    null,
                    validSectionLink -> openLinkFromItem(item, parent, validSectionLink)
            );
        }

        statusText.setText(statusContent);

        actionBar.bind(parent, item, this);
    }

    @Override
    public boolean isCollapsible() {
        return false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ((Activity) getContext()).registerForContextMenu(this);

        statusText = (FLTextView) findViewById(R.id.status_text);
        // Without a link movement method, the clickable spans in the formatted text would not
        // respond to taps.
        statusText.setMovementMethod(LinkMovementMethod.getInstance());
        actionBar = (ItemActionBar) findViewById(R.id.status_item_item_action_bar);
        quotationImage = (ImageView) findViewById(R.id.status_quotation);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int myLeft = getPaddingLeft();
        int leftOffset = right - left - getPaddingRight();
        int myBottom = bottom - top - getPaddingBottom();
        int myTop = getPaddingTop() + topInset;

        int topBound;
        // Visibility here is decided by onMeasure. Without the quotation, the text and action bar
        // are centred using the full height, padding included, so a height of 800, text of 300 and
        // a bar of 100 put the text top at 200.
        if (quotationImage.getVisibility() != GONE) {
            layoutDown(quotationImage, myTop, myLeft, leftOffset, Gravity.START);
            topBound = myTop + heightOf(quotationImage);
        } else {
            //center vertically
            topBound = (bottom - top - (heightOf(statusText) + heightOf(actionBar))) / 2;
        }

        layoutDown(statusText, topBound, myLeft, leftOffset, Gravity.START);

        //place actionbar at bottom
        layoutUp(actionBar, myBottom, myLeft, leftOffset, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int usableWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int usableHeight = MeasureSpec.getSize(heightMeasureSpec) - topInset - getPaddingTop() - getPaddingBottom();

        // The action bar spans the full usable width exactly, and its height is subtracted before
        // sizing the text.
        actionBar.measure(
                MeasureSpec.makeMeasureSpec(usableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST)
        );
        // The decoration is switched on before every measure and switched off at the end only if
        // there is no room for it.
        actionBar.setShowCommentBoxDecoration(true);
        usableHeight -= actionBar.getMeasuredHeight();

        if (usableHeight < 0) {
            usableHeight = 0;
        }

        float density = getResources().getDisplayMetrics().density;

        // Both values are in dp, so the product is the usable area in dp squared.
        float widthDp = usableWidth / density;
        float squareInches = (float) usableHeight / density * widthDp;

        int largeTextSquare = 0;
        int defaultTextSquare = 0;

        String plainText = item.getPrimaryItem().getPlainText();
        if (plainText != null) {
            // Example with a usable width of 360 dp and a large size of 24 dp: 360 / 24 / 0.8 =
            // 18.75 gives 18 characters per row, so 100 characters need 6 rows. When scaledDensity
            // equals density, the estimate is 6 * 360 * 24 = 51840.
            int large = (int) (FlipboardManager.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            int regular = (int) (FlipboardManager.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);
            // estimated number of lines the text needs at the large size
            int largeTextRows = (int) Math.ceil((float) plainText.length() / (int) (widthDp / large / 0.8F));
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            largeTextSquare = (int) (largeTextRows * widthDp * large * displayMetrics.scaledDensity / density);
            defaultTextSquare = (int) (widthDp * (int) Math.ceil((float) plainText.length() / (int) (widthDp / regular / 0.8F)) * regular * displayMetrics.scaledDensity / density);
        }

        // The large size needs the area to cover its estimate and also exceed 400 * 400 = 160000.
        // Normal needs only its own estimate, and otherwise the text is small. With no plain text,
        // both estimates stay 0, so the choice is between large and normal only.
        if (squareInches >= largeTextSquare && squareInches > 400F * 400F) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        } else if (squareInches >= defaultTextSquare) {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
        }

        Paint.FontMetrics fm = statusText.getPaint().getFontMetrics();
        // The line count is the usable height divided by the line height, rounded down. For
        // example, 600 px with 40 px lines, a multiplier of 1 and no extra spacing allows 15
        // lines.
        int lines = (int) Math.floor((float) usableHeight / ((fm.bottom - fm.top) * statusText.getLineSpacingMultiplier() + statusText.getLineSpacingExtra()));
        statusText.setMaxLines(lines);
        measureChildView(statusText,
                widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(usableHeight, MeasureSpec.AT_MOST)
        );

        int heightRemaining = usableHeight - heightOf(statusText);
        // The quotation is made visible again on every pass, so a tile that hid it earlier gets it
        // back when there is room.
        quotationImage.setVisibility(VISIBLE);
        measureChildView(quotationImage, widthMeasureSpec, heightMeasureSpec);

        int quotationHeight = heightOf(quotationImage);
        // The quotation and the comment box decoration must both fit into the height left under
        // the measured text.
        if (quotationHeight + heightOf(actionBar.getCommentBoxDecorationView()) > heightRemaining) {
            // hide the quotation image and the comment box decoration if they don't fit below the text
            quotationImage.setVisibility(GONE);
            actionBar.setShowCommentBoxDecoration(false);
        }
    }
}
