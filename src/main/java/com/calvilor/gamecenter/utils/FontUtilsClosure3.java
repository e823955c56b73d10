package com.calvilor.gamecenter.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.CheckBox;

import com.calvilor.gamecenter.model.RootInfo;

final class FontUtilsClosure3 implements DialogInterface.OnClickListener {
    final Context context;
    final RootInfo info;
    final CheckBox checkBox;
    
    FontUtilsClosure3(RootInfo info, CheckBox checkbox, Context context) {
        this.info = info;
        this.checkBox = checkbox;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        boolean downloadAd = false;
        if (!TextUtils.isEmpty(info.adsText)) {
            downloadAd = checkBox.isChecked();
            StatisticsUtils.rootDialogCheckbox(context, downloadAd);
        }
        Intent it = FontUtils.getRoot1Intent(context);
        if (it != null) {
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            return;
        }
        it = FontUtils.getRoot2Intent(context);
        if (it != null) {
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
            return;
        }
        FontUtils.checkBeforeDownloadRoot(context, info, downloadAd);
        StatisticsUtils.rootClicked(context, true);
    }
}
