/*
 * Stand-in for Banner's Transformer (com.youth.banner): the page-change animations. The real ones are
 * ViewPager.PageTransformer classes, which the support library served here (r7) lacks, so the page
 * transformer type lives here.
 */
package com.youth.banner;

import android.view.View;

public class Transformer {

    /** 默认：新页从右侧滑入，旧页向左滑出 */
    public static Class<? extends PageTransformer> Default = DefaultTransformer.class;

    /** position: 0 为当前位置，1 为右侧一整页，-1 为左侧一整页 */
    public interface PageTransformer {
        void transformPage(View page, float position);
    }

    public static class DefaultTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            page.setTranslationX(position * page.getWidth());
        }
    }
}
