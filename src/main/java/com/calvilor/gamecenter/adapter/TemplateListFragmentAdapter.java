package com.calvilor.gamecenter.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.calvilor.gamecenter.model.TemplatesList;
import com.calvilor.gamecenter.ui.TemplateListFragment;

import java.util.List;

/**
 * One TemplateListFragment page per template group, titled with the group's name. getItem() gives the
 * same fragment for a page every time, the one the pager shows, so callers can tell it it is selected.
 */
public class TemplateListFragmentAdapter extends FragmentPagerAdapter {
    private static final String ARG_TEMPLATES = "templates";

    private List<TemplatesList.Templates> mTemplates;
    private Fragment[] mFragments;

    public TemplateListFragmentAdapter(FragmentManager fm, List<TemplatesList.Templates> templates) {
        super(fm);
        mTemplates = templates;
        mFragments = new Fragment[getCount()];
    }

    @Override
    public Fragment getItem(int position) {
        if (position < 0 || position >= mFragments.length) {
            return null;
        }
        if (mFragments[position] == null) {
            TemplateListFragment fragment = new TemplateListFragment();
            Bundle args = new Bundle();
            args.putSerializable(ARG_TEMPLATES, mTemplates.get(position));
            fragment.setArguments(args);
            mFragments[position] = fragment;
        }
        return mFragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // after a restart the fragment manager gives back the fragment it kept: remember that one
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return mTemplates == null ? 0 : mTemplates.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTemplates.get(position).mTemplateName;
    }
}
