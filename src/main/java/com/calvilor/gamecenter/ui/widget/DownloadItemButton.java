/*
 * Keeps a download button's label and progress bar in step with one of eight integer states. Each
 * constructor refills the shared static label table from string resources. onFinishInflate then
 * looks up the child progress bar and text view by id. After that, setState picks the label for
 * the given state and clears the bar, while setProgress moves the bar only in STATE_SUSPEND and
 * STATE_CONINTUE.
 */
package com.calvilor.gamecenter.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrorio.fontcon.R;

public class DownloadItemButton extends RelativeLayout {
    public static final int STATE_OPEN = 0;
    public static final int STATE_SUSPEND = 1;
    public static final int STATE_UPGRADE = 2;
    public static final int STATE_DOWNLOAD = 3;
    public static final int STATE_CONINTUE = 4;
    public static final int STATE_INSTALL = 5;
    public static final int STATE_RETRY = 6;
    public static final int STATE_INTALLING = 7;
    /**
     * STATE_NUM sizes the label table, and every state is used directly as an index from 0 to 7. A
     * new state needs its own slot below STATE_NUM and a line in init.
     */
    public static final int STATE_NUM = 8;

    /**
     * The array is static, so all instances share it, and every construction overwrites all eight
     * slots from that instance's resources.
     */
    static String[] mStateStr = new String[STATE_NUM];

    private int mState;
    private TextView mTextView;
    private ProgressBar mProgressBar;

    public DownloadItemButton(Context context) {
        super(context);

        init();
    }

    private void init() {
        // getText returns a CharSequence, and the cast to String assumes plain string resources: a
        // styled resource would come back as a spanned type and throw ClassCastException here.
        mStateStr[STATE_OPEN] = (String) getResources().getText(
                R.string.recomm_open);
        mStateStr[STATE_SUSPEND] = (String) getResources().getText(
                R.string.recomm_suspend);
        mStateStr[STATE_UPGRADE] = (String) getResources().getText(
                R.string.recomm_update);
        mStateStr[STATE_DOWNLOAD] = (String) getResources().getText(
                R.string.recomm_download);
        mStateStr[STATE_CONINTUE] = (String) getResources().getText(
                R.string.action_continue);
        mStateStr[STATE_INSTALL] = (String) getResources().getText(
                R.string.action_install);
        mStateStr[STATE_RETRY] = (String) getResources().getText(
                R.string.recomm_retry);
        mStateStr[STATE_INTALLING] = (String) getResources().getText(
                R.string.installing);

    }

    public DownloadItemButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public DownloadItemButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setProgress, setState and updateProgressText use these views without null checks, so
        // they may only be called after inflation has finished and the layout contains both ids.
        mProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        mTextView = (TextView) findViewById(R.id.download_text);
    }

    /**
     * Progress is dropped in every other state, so callers must set the state first; for example,
     * progress 40 while in STATE_DOWNLOAD leaves the bar unchanged.
     */
    public void setProgress(int progress) {
        if (mState == STATE_CONINTUE || mState == STATE_SUSPEND) {
            mProgressBar.setProgress(progress);
        }
    }

    public void updateProgressText(String progress) {
        // This replaces the state label, and the next setState call writes the label back.
        mTextView.setText(progress);
    }

    public void setState(int state) {
        mState = state;
        // Every other state resets the bar to 0. Going from STATE_SUSPEND at 40 to STATE_INSTALL
        // shows an empty bar, while STATE_SUSPEND to STATE_CONINTUE keeps 40.
        if (!(mState == STATE_SUSPEND || mState == STATE_CONINTUE)) {
            mProgressBar.setProgress(0);
        }

        // The lookup runs before the switch, so a state outside 0..7 throws
        // ArrayIndexOutOfBoundsException before it can reach the default branch.
        String statestr = mStateStr[state];
        switch (state) {
            case STATE_OPEN:
                mTextView.setText(statestr);
                break;
            case STATE_SUSPEND:
                mTextView.setText(statestr);
                break;
            case STATE_UPGRADE:
                mTextView.setText(statestr);
                break;
            case STATE_DOWNLOAD:
                mTextView.setText(statestr);
                break;
            case STATE_CONINTUE:
                mTextView.setText(statestr);
                break;
            case STATE_INSTALL:
                mTextView.setText(statestr);
                break;
            case STATE_RETRY:
                mTextView.setText(statestr);
                break;
            case STATE_INTALLING:
                // This reads the same slot that statestr already holds for this state.
                mTextView.setText(mStateStr[STATE_INTALLING]);
                break;
            default:
                break;
        }
    }
}
