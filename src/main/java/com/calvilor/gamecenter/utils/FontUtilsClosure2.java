package com.calvilor.gamecenter.utils;

import android.content.DialogInterface;

final class FontUtilsClosure2 implements DialogInterface.OnClickListener {

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
