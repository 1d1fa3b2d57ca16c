/*
 * Custom title bar: a LinearLayout that inflates R.layout.navbar into itself and exposes its left
 * area, centre text and right icon, so each screen sets the title and click handlers on them.
 */
package com.elnenia.charge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnenia.charge.R;

/**
 * 标题栏：左侧返回，中间标题，右侧图标（默认隐藏）
 */
public class Navbar extends LinearLayout {

    private RelativeLayout navbarLeftRl;
    private TextView navbarCentreTv;
    private ImageView navbarRightIv;

    public Navbar(Context context) {
        // Construction from code goes through the attributes constructor with null attrs, so both
        // paths inflate the same layout.
        this(context, null);
    }

    public Navbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching the inflated layout to this view must come first, because the findViewById
        // calls below search its children.
        LayoutInflater.from(context).inflate(R.layout.navbar, this, true);
        navbarLeftRl = (RelativeLayout) findViewById(R.id.rl_navbar_left);
        navbarCentreTv = (TextView) findViewById(R.id.tv_navbar_centre);
        navbarRightIv = (ImageView) findViewById(R.id.iv_navbar_right);
    }

    public RelativeLayout getNavbarLeftRl() {
        return navbarLeftRl;
    }

    public TextView getNavbarCentreTv() {
        return navbarCentreTv;
    }

    public ImageView getNavbarRightIv() {
        return navbarRightIv;
    }
}
