/*
 * Supplies ViewPager pages, each showing one ConfigSection as an image brick with a title, a
 * subhead and an optional video icon. instantiateItem reuses a page view from an ObjectPool keyed
 * by the holder class. It inflates and styles a new view only when the pool returns none, then
 * binds the section at that position. destroyItem detaches the page and returns it to the pool.
 * Each page keeps its BrickViewHolder as its tag, which lets a recycled view be rebound without
 * looking up its children again.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import common.ObjectPool;
import flipboard.core.R;
import flipboard.model.ConfigSection;
import flipboard.service.FlipboardManager;
import flipboard.gui.section.ItemLinkOpener;
import flipboard.util.ImageLoader;

import java.util.List;

import util.ScreenUtil;

public class ContentDrawerPagerAdapter extends PagerAdapter {

    private ObjectPool<Class> viewPool;
    private LayoutInflater inflater;
    private List<ConfigSection> sections;
    Context context;

    public ContentDrawerPagerAdapter(Context context, List<ConfigSection> sections) {
        this.context = context;
        this.sections = sections;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewPool = new ObjectPool<Class>(1, sections.size());
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = (View) object;
        // The view goes back to the pool with its holder tag still attached, so the next
        // instantiateItem can reuse it.
        viewPool.release(BrickViewHolder.class, v);
        container.removeView(v);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v;
        BrickViewHolder holder;
        v = viewPool.acquire(BrickViewHolder.class, View.class);
        // A null from the pool means no recycled view is available. A new page is inflated and
        // given its one-time text sizes, margins, typeface and image size; recycled views keep
        // that styling, so it is applied only here.
        if (v == null) {
            v = inflater.inflate(R.layout.content_drawer_brick_item, container, false);
            holder = new BrickViewHolder(v);
            holder.authorView.setTextSize(2, 16);
            holder.titleView.setTextSize(2, 25);

            int sidePadding = context.getResources().getDimensionPixelSize(R.dimen.content_drawer_brick_padding_top);
            int verticalPadding = ScreenUtil.dpToPx(8, context);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.titleView.getLayoutParams();
            params.setMargins(sidePadding, verticalPadding, sidePadding, 0);
            holder.titleView.setLayoutParams(params);
            holder.titleView.setTypeface(FlipboardManager.getInstance().getTypeface());
            holder.brickImage.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
            holder.brickImage.getLayoutParams().height = RelativeLayout.LayoutParams.MATCH_PARENT;
            v.setTag(holder);
        } else {
            holder = (BrickViewHolder)v.getTag();
        }
        // Binding runs for new and recycled views alike. Every per-section value is therefore set
        // here: text, gradient visibility, image, click target, tag and video icon. This stops a
        // reused page from showing the previous section's state.
        final ConfigSection section = sections.get(position);
        holder.authorView.setText(section.subhead);
        holder.titleView.setText(section.getTitle());
        // The gradient behind the text appears when either the author or the title is enabled for
        // the brick.
        boolean showText = section.brick.showAuthor || section.brick.showTitle;
        holder.gradientView.setVisibility(showText ? View.VISIBLE : View.GONE);
        ImageLoader.with(context).load(section.brick.getImageURL()).centerCrop()
                .placeholder(R.drawable.light_gray_box).into(holder.brickImage);

        // A fresh listener is set on each bind so that a click opens the section now bound, not
        // the one the view showed before.
        holder.brickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemLinkOpener.forConfigSection(section).open(context, "spotlight", null, null);
            }
        });
        holder.brickImage.setTag(section);
        holder.videoIcon.setVisibility(section.videoIcon ? View.VISIBLE : View.GONE);

        container.addView(v);
        return v;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page object is the view itself, so pages are matched by identity.
        return view == o;
    }

    /**
     * Holds the child views, found once per inflated page.
     */
    static class BrickViewHolder {
        FLMediaView brickImage;
        FLStaticTextView titleView;
        FLStaticTextView authorView;
        View videoIcon;
        View gradientView;
        public BrickViewHolder(View view) {
            brickImage = view.findViewById(R.id.brickImage);
            titleView = view.findViewById(R.id.brickTitle);
            authorView = view.findViewById(R.id.brickAuthor);
            videoIcon = view.findViewById(R.id.brickVideoIcon);
            gradientView = view.findViewById(R.id.brick_gradient);
        }
    }
}
