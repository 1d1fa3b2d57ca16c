/*
 * Stand-in for Banner (com.youth.banner), which no registry here serves: shows its images one page at
 * a time through the ImageLoader, pages on by itself every delay time when auto play is on, marks the
 * current page with indicator dots (and shows its title in the title styles), and reports a click on a
 * page to the OnBannerListener with the page's position.
 */
package com.youth.banner;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's Banner, which pages through a ViewPager, this stub cannot be swiped: pages
 * change only on the auto-play timer, and touching the banner does not pause it.
 */
public class Banner extends FrameLayout {

    // 与 BannerConfig 的取值相同
    private static final int NOT_INDICATOR = 0;
    private static final int NUM_INDICATOR_TITLE = 3;
    private static final int LEFT = 5;
    private static final int RIGHT = 7;

    private int bannerStyle = 1;
    private int delayTime = 2000;
    private boolean isAutoPlay = true;
    private List<String> titles = new ArrayList<>();
    private List<?> imageUrls = new ArrayList<>();
    private ImageLoader imageLoader;
    private Transformer.PageTransformer pageTransformer = new Transformer.DefaultTransformer();
    private OnBannerListener listener;

    private final FrameLayout pagesLayout;
    private final LinearLayout indicator;
    private final TextView bannerTitle;
    private final List<View> pages = new ArrayList<>();
    private int currentItem;

    private final Handler handler = new Handler();
    private final Runnable task = new Runnable() {
        @Override
        public void run() {
            showPage((currentItem + 1) % pages.size());
            handler.postDelayed(task, delayTime);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagesLayout = new FrameLayout(context);
        addView(pagesLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(6);
        bottom.setPadding(padding, padding, padding, padding);
        bannerTitle = new TextView(context);
        bannerTitle.setTextColor(Color.WHITE);
        bannerTitle.setVisibility(GONE);
        bottom.addView(bannerTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        indicator = new LinearLayout(context);
        bottom.addView(indicator, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public Banner setBannerStyle(int bannerStyle) {
        this.bannerStyle = bannerStyle;
        return this;
    }

    public Banner setBannerTitles(List<String> titles) {
        this.titles = titles;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public Banner isAutoPlay(boolean isAutoPlay) {
        this.isAutoPlay = isAutoPlay;
        return this;
    }

    /** 指示器位置：5 靠左，6 居中，7 靠右 */
    public Banner setIndicatorGravity(int type) {
        indicator.setGravity(type == LEFT ? Gravity.LEFT : type == RIGHT ? Gravity.RIGHT : Gravity.CENTER_HORIZONTAL);
        return this;
    }

    public Banner setImages(List<?> imageUrls) {
        this.imageUrls = imageUrls;
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
        return this;
    }

    public Banner setBannerAnimation(Class<? extends Transformer.PageTransformer> transformer) {
        try {
            pageTransformer = transformer.newInstance();
        } catch (Exception e) {
            Log.e("banner", "Please set the PageTransformer class");
        }
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        this.listener = listener;
        return this;
    }

    /** 按当前设置重建所有页面，从第一页开始 */
    public Banner start() {
        handler.removeCallbacks(task);
        pagesLayout.removeAllViews();
        indicator.removeAllViews();
        pages.clear();
        for (int i = 0; i < imageUrls.size(); i++) {
            ImageView page = imageLoader.createImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageLoader.displayImage(getContext(), imageUrls.get(i), page);
            final int position = i;
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnBannerClick(position);
                    }
                }
            });
            page.setVisibility(i == 0 ? VISIBLE : GONE);
            pagesLayout.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            pages.add(page);
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
            params.leftMargin = params.rightMargin = dp(4);
            indicator.addView(dot, params);
        }
        // The number styles differ here: the library shows a page count such as "1/3" for them,
        // but this stub shows dots for every style except 0.
        indicator.setVisibility(bannerStyle == NOT_INDICATOR ? GONE : VISIBLE);
        bannerTitle.setVisibility(bannerStyle >= NUM_INDICATOR_TITLE && !titles.isEmpty() ? VISIBLE : GONE);
        currentItem = 0;
        updateIndicator();
        if (isAutoPlay && pages.size() > 1) {
            handler.postDelayed(task, delayTime);
        }
        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(task);
    }

    private void showPage(int position) {
        final View old = pages.get(currentItem);
        final View page = pages.get(position);
        currentItem = position;
        updateIndicator();
        page.setVisibility(VISIBLE);
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float offset = (Float) animation.getAnimatedValue();
                pageTransformer.transformPage(page, offset);
                pageTransformer.transformPage(old, offset - 1);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (old != pages.get(currentItem)) {
                    old.setVisibility(GONE);
                }
            }
        });
        animator.start();
    }

    private void updateIndicator() {
        for (int i = 0; i < indicator.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == currentItem ? Color.WHITE : 0x80FFFFFF);
            indicator.getChildAt(i).setBackground(dot);
        }
        if (currentItem < titles.size()) {
            bannerTitle.setText(titles.get(currentItem));
        }
    }

    private int dp(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
