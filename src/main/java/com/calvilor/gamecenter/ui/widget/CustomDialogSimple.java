package com.calvilor.gamecenter.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/**
 * A plain dialog without a title that shows the view given to setView (the update and pop-ad
 * dialogs lay out their own title, text and buttons).
 */
public class CustomDialogSimple extends Dialog {

    public CustomDialogSimple(Activity activity) {
        super(activity, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        setOwnerActivity(activity);
    }

    public void setView(View view) {
        setContentView(view);
    }
}
