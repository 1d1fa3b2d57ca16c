/*
 * Supplies a ViewPager with three fixed pages: a DiscountsFragment, a CaptureFragment and a
 * PersonFragment. Each fragment is created on first request and cached in a field, so later
 * getItem calls return the same instance. getItemPosition reports every page as changed, so a
 * data-set change makes the pager drop each page and request it again.
 */
package com.elnenia.charge.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.elnenia.charge.fragment.DiscountsFragment;
import com.elnenia.charge.fragment.PersonFragment;
import com.elnenia.charge.fragment.CaptureFragment;

public class MyPagerAdapter extends FragmentStatePagerAdapter {
    DiscountsFragment discountsFragment;
    CaptureFragment scanFragment;
    PersonFragment personFragment;

    public MyPagerAdapter(FragmentManager fm) {
        super(fm);

    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                // Lazily created; the cached instance is reused on every later request for this
                // position.
                if (discountsFragment == null) {
                    discountsFragment = new DiscountsFragment();
                }
                return discountsFragment;
            case 1:
                if (scanFragment == null) {
                    scanFragment = new CaptureFragment();
                }
                return scanFragment;
            case 2:
                if (personFragment == null) {
                    personFragment = new PersonFragment();
                }
                return personFragment;
            default:
                break;
        }
        // Any position outside 0 to 2 yields null.
        return null;
    }

    @Override
    public int getCount() {
        // Fixed at three, matching cases 0 to 2 above.
        return 3;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;// 强制刷新页面内容
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Every page has an empty title.
        return "";
    }

}
