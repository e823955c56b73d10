/*
 * Collects a contact string and a message in a dialog and queues them as feedback. On send, a
 * non-blank message is saved through FeedbackDataHelper, then GameCenterService is started with
 * the "send_feedback" action, and a toast says whether the network is up now. A blank message only
 * shows an error toast and leaves the dialog open.
 */
package com.calvilor.gamecenter.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.calvilor.gamecenter.feedback.FeedbackDataHelper;
import com.calvilor.gamecenter.feedback.FeedbackInfo;
import com.calvilor.gamecenter.service.GameCenterService;
import com.calvilor.gamecenter.utils.AppUtils;
import com.alrorio.fontcon.R;

public class FeedbackDialog extends Dialog{
    private Button mSendBtn;
    private EditText mFromEt;
    private EditText mContentEt;

    /**
     * The Activity serves as the context for the database helper, the service start and the
     * toasts.
     */
    private Activity pActivity;
    private InputMethodManager mInputM;

    public FeedbackDialog(Activity context) {
        super(context);
        pActivity = context;
        // The input manager is fetched at construction so showInputKeyboard needs only the views
        // once onCreate has run.
        mInputM= (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public FeedbackDialog(Activity context, int theme) {
        super(context, theme);
        pActivity = context;
        mInputM= (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * This uses mFromEt, so it only works after onCreate has looked it up; onCreate calls it
     * itself as its last step.
     */
    public void showInputKeyboard() {
        mFromEt.requestFocus();
        mInputM.showSoftInput(mFromEt, InputMethodManager.SHOW_IMPLICIT);
    }
    
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_dialog);
        mSendBtn=(Button)findViewById(R.id.send_btn);
        // The listener is set before the EditTexts are looked up, which works because it reads
        // them only when clicked, after onCreate has finished.
        mSendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                String contactText = mFromEt.getText().toString();
                String contentText = mContentEt.getText().toString();
                // Only the message is trimmed, so a whitespace-only message is rejected; the
                // contact is kept as typed and may be empty.
                contentText = contentText.trim();
                if (!TextUtils.isEmpty(contentText)) {
                    FeedbackInfo info = new FeedbackInfo();
                    info.setContact(contactText);
                    info.setRetryTime(0);
                    // The retry count starts at 0, and the prefix becomes part of the stored text,
                    // so "hi" is saved as "fontcon:hi".
                    info.setMessage("fontcon:" + contentText);
                    
                    FeedbackDataHelper db = new FeedbackDataHelper(pActivity);
                    db.saveFeedbackInfo(info);
                    // Each send opens its own helper and closes it straight after the save.
                    db.close();

                    Intent it = new Intent("send_feedback");
                    it.setClass(pActivity, GameCenterService.class);
                    // The service is started whether or not a network is present; only the toast
                    // text differs.
                    pActivity.startService(it);
                    if (AppUtils.isNetworkAvailable(pActivity)) {
                        Toast.makeText(pActivity, R.string.feedback_hint, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(pActivity, R.string.feedback_hint_later, Toast.LENGTH_LONG).show();
                    }
                    // The dialog closes only after a successful save; on error it stays open with
                    // the typed text.
                    FeedbackDialog.this.dismiss();
                } else {
                   Toast.makeText(pActivity, R.string.feedback_error_hint, Toast.LENGTH_LONG).show();
                }
            }
        });
        mFromEt = (EditText)findViewById(R.id.contact_edit);
        mContentEt = (EditText)findViewById(R.id.edit_text);
        showInputKeyboard();
    }

}
