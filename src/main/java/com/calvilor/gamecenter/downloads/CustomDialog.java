package com.calvilor.gamecenter.downloads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alrorio.fontcon.R;

/**
 * The app's message dialog: a title, a message or a custom view, and up to two buttons.
 * The negative button always closes the dialog after its listener; the positive one closes it only when it
 * has no listener, so that a listener can keep the dialog open (e.g. to show an input error).
 */
public class CustomDialog extends Dialog {

    private final TextView mTitle;
    private final TextView mMessage;
    private final FrameLayout mViewContainer;
    private final Button mPositiveButton;
    private final Button mNegativeButton;

    public CustomDialog(Context context) {
        super(context, R.style.MyDialog);
        View root = LayoutInflater.from(context).inflate(R.layout.downloads_custom_dialog, null);
        mTitle = (TextView) root.findViewById(R.id.custom_dialog_title);
        mMessage = (TextView) root.findViewById(R.id.custom_dialog_message);
        mViewContainer = (FrameLayout) root.findViewById(R.id.custom_dialog_view);
        mPositiveButton = (Button) root.findViewById(R.id.custom_dialog_positive);
        mNegativeButton = (Button) root.findViewById(R.id.custom_dialog_negative);
        setContentView(root);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitle != null) {
            mTitle.setText(title);
            mTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        }
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
    }

    public void setMessage(CharSequence message) {
        mMessage.setText(message);
        mMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    public void setMessage(String message, boolean html) {
        setMessage(message);
    }

    public void setView(View view) {
        mViewContainer.removeAllViews();
        if (view != null) {
            mViewContainer.addView(view);
        }
        mViewContainer.setVisibility(view == null ? View.GONE : View.VISIBLE);
    }

    public void setPositiveButton(String text, final OnClickListener listener) {
        setButton(mPositiveButton, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CustomDialog.this, BUTTON_POSITIVE);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void setNegativeButton(String text, final OnClickListener listener) {
        setButton(mNegativeButton, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CustomDialog.this, BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
    }

    private static void setButton(Button button, String text, View.OnClickListener click) {
        button.setText(text);
        button.setOnClickListener(click);
        button.setVisibility(View.VISIBLE);
    }

    /** Shows the dialog's texts in the given font (e.g. the font just installed). */
    public void setFont(Typeface typeface) {
        mTitle.setTypeface(typeface);
        mMessage.setTypeface(typeface);
        mPositiveButton.setTypeface(typeface);
        mNegativeButton.setTypeface(typeface);
    }

    public static class Builder {
        private final Context mContext;
        private int mTitleId;
        private View mView;
        private int mPositiveTextId;
        private OnClickListener mPositiveListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            mPositiveTextId = textId;
            mPositiveListener = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(mContext);
            if (mTitleId != 0) {
                dialog.setTitle(mTitleId);
            }
            if (mView != null) {
                dialog.setView(mView);
            }
            if (mPositiveTextId != 0) {
                dialog.setPositiveButton(mContext.getString(mPositiveTextId), mPositiveListener);
            }
            return dialog;
        }
    }
}
