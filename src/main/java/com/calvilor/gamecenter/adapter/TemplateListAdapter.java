/*
 * Binds one thumbnail per template from the list it is given, which it keeps rather than copies,
 * and opens a tapped template in the editor by id, reporting the click with the fragment's
 * template name. Whenever the last position is bound it calls the fragment's onLastItemVisible;
 * since a list can bind the same position more than once, that call may come several times for one
 * end of the list.
 */
package com.calvilor.gamecenter.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calvilor.gamecenter.model.TemplatesList;
import com.calvilor.gamecenter.ui.TemplateEditActivity;
import com.calvilor.gamecenter.ui.TemplateListFragment;
import com.calvilor.gamecenter.utils.Logger;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.loopj.android.image.SmartImageView;
import com.alrorio.fontcon.R;

import java.util.List;

/** The thumbnails of one template group; a tap opens the template in TemplateEditActivity. */
public class TemplateListAdapter extends BaseAdapter {
    private static final String TAG = "TemplateListAdapter";

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<TemplatesList.Templates.SingleTemplate> mTemplates;
    private TemplateListFragment mFragment;

    public TemplateListAdapter(Context ctx, List<TemplatesList.Templates.SingleTemplate> templates,
            TemplateListFragment fragment) {
        mContext = ctx;
        mLayoutInflater = LayoutInflater.from(ctx);
        mTemplates = templates;
        mFragment = fragment;
    }

    @Override
    public int getCount() {
        // A null list shows as no cells.
        return mTemplates == null ? 0 : mTemplates.size();
    }

    @Override
    public Object getItem(int position) {
        return mTemplates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mTemplates.get(position).mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SmartImageView thumb;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.template_grid_item, parent, false);
            thumb = (SmartImageView) convertView.findViewById(R.id.template_thumb);
            // The cell has one view to bind, so the image itself is the tag instead of a holder.
            convertView.setTag(thumb);
        } else {
            thumb = (SmartImageView) convertView.getTag();
        }

        final TemplatesList.Templates.SingleTemplate template = mTemplates.get(position);
        // Clearing first keeps a recycled cell from showing the previous template's thumbnail
        // until the new one arrives.
        thumb.setImageDrawable(null);
        thumb.setIconImageUrl(template.mThumbUrl);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTemplate(template);
            }
        });

        // Example: with 20 templates, binding position 19 makes the call.
        if (position == getCount() - 1) {
            mFragment.onLastItemVisible();
        }
        return convertView;
    }

    private void openTemplate(TemplatesList.Templates.SingleTemplate template) {
        Logger.d(TAG, "open template " + template.mId);
        Intent it = new Intent(mContext, TemplateEditActivity.class);
        // Only the id travels to the editor, under TemplateEditActivity.TPL_ID.
        it.putExtra(TemplateEditActivity.TPL_ID, template.mId);
        mContext.startActivity(it);
        StatisticsUtils.templateListItemClick(mContext, mFragment.getTemplateName(), template.mId);
    }
}
