/*
 * Previews a single local font file and lets the user install it or send it to an upload service.
 * The path comes from the arguments or later from setFontPath. onCreate finishes the activity when
 * the path is missing, and init loads a Typeface, reads the name with TTFParser and takes the file
 * size. onCreateViewImpl builds the view holder and applies the typeface to the preview text, and
 * the install button builds a RankAppInfo from name and size for FontUtils.installPackage.
 * Uploading runs two dialogs in order, a notice and then a form, before starting UploadFontService
 * with the entered values.
 */
package com.calvilor.font.diy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.calvilor.gamecenter.adapter.BaseAppListAdapter;
import com.calvilor.gamecenter.downloads.CustomDialog;
import com.calvilor.gamecenter.downloads.Helpers;
import com.calvilor.gamecenter.model.GameDetailInfo;
import com.calvilor.gamecenter.ui.BaseFragment;
import com.calvilor.gamecenter.ui.widget.FontTextView;
import com.calvilor.gamecenter.utils.FontUtils;
import com.calvilor.gamecenter.utils.StatisticsUtils;
import com.alrorio.fontcon.R;
import com.alrorio.fontcon.x.utils.TTFParser;

import java.io.File;
import java.io.IOException;

public class DiyFontFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Argument key under which newInstance stores the font path.
     */
    private static final String LOCAL_FONT_PATH = "font_path";
    private ViewHolder mViewHolder;
    private Context mContext;
    private String mName;
    private long mSize;
    private Typeface mTypeface;
    /**
     * Path of the font file, set from the arguments or setFontPath and read by init, the preview,
     * install and upload.
     */
    private String mZhPath;

    public DiyFontFragment() {
    }

    public static DiyFontFragment newInstance(Uri path) {
        // Keeps only the Uri's path component; its scheme and authority are dropped.
        return newInstance(path.getPath());
    }

    public static DiyFontFragment newInstance(String path) {
        Bundle args = new Bundle();
        args.putString(LOCAL_FONT_PATH, path);
        DiyFontFragment fragment = new DiyFontFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle argument = getArguments();

        // With no arguments or an empty path there is nothing to preview, so the hosting activity
        // is closed instead.
        if (argument == null) {
            getActivity().finish();
        } else {
            mZhPath = argument.getString(LOCAL_FONT_PATH);
            if (TextUtils.isEmpty(mZhPath)) {
                getActivity().finish();
            } else {
                // The options menu is requested only once a path is known.
                setHasOptionsMenu(true);
                init();
            }
        }
    }

    private void init() {
        try {
            // createFromFile throws when the file cannot be read as a font; the activity is then
            // finished, and the name and size stay unset.
            mTypeface = Typeface.createFromFile(mZhPath);
        } catch (Exception e) {
            getActivity().finish();
            return;
        }
        File local = new File(mZhPath);
        // A parse failure is ignored, and the name then falls back to the file name below, e.g.
        // "myfont.ttf".
        try {
            TTFParser parser = new TTFParser();
            parser.parse(mZhPath);
            mName = parser.getFontName();
        } catch (IOException e) {

        }
        if (TextUtils.isEmpty(mName)) {
            mName = local.getName();
        }
        // length() returns 0 for a file that does not exist.
        mSize = local.length();
    }

    @Override
    protected View onCreateViewImpl(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_diy_font, container, false);
        root.findViewById(R.id.install_btn).setOnClickListener(this);
        mViewHolder = new ViewHolder(root);
        // Skipped when no path came from the arguments; an empty path still reaches
        // setPreviewFont, where loading the font fails and the exception is caught.
        if (mZhPath != null) {
            setPreviewFont();
        }
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.upload_file, menu);
        MenuItem uploadItem = menu.findItem(R.id.menu_pick_font);
        // The menu item uses an action view, so its clicks reach onClick through this listener;
        // onOptionsItemSelected handles the same id, and both lead to uploadFont.
        ImageView iv = (ImageView) MenuItemCompat.getActionView(uploadItem);
        iv.setImageResource(R.drawable.upload_file);
        iv.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        if (item.getItemId() == R.id.menu_pick_font) {
            uploadFont();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    protected void onFragmentSelected() {

    }

    @Override
    protected void onFragmentUnSelected() {

    }

    public void setFontPath(String filePath) {
        mZhPath = filePath;
        init();
        // mContext is set in onAttach; before that only the fields are updated here.
        if (mContext != null) {
            setPreviewFont();
        }
    }

    public void setPreviewFont() {
        // The preview typeface is applied only when Helpers returns a downloads directory.
        File dir1 = Helpers.getDownloadsDir(mContext, 1L);
        if (dir1 != null) {
            FontUtils.getFontFileName(mZhPath);
            try {
                Typeface tf = Typeface.createFromFile(mZhPath);
                mViewHolder.mPreviewView.setTypeface(tf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.menu_pick_font:
                uploadFont();
                break;

            // Any click other than the upload action view, which here is the install button,
            // installs the previewed file.
            default:
                // install the local font file
                BaseAppListAdapter.RankAppInfo uploadFontInfo = new BaseAppListAdapter.RankAppInfo();
                // The long size is narrowed to int, so sizes above Integer.MAX_VALUE bytes wrap.
                uploadFontInfo.mSize = (int) mSize;
                // The parsed name fills both packageName and appName; FontUtils.installPackage
                // decides what the fixed versionName and the final true argument mean.
                uploadFontInfo.versionName = "zh";
                uploadFontInfo.packageName = mName;
                uploadFontInfo.appName = mName;
                FontUtils.installPackage(getActivity(), mZhPath, uploadFontInfo, true);
                break;
        }
    }

    static class ViewHolder {
        FontTextView mCurrentView;
        FontTextView mPreviewView;

        public ViewHolder(View root) {
            mCurrentView = (FontTextView) root.findViewById(R.id.currentTextView);
            mPreviewView = (FontTextView) root.findViewById(R.id.previewTextView);
        }

        /**
         * Ignores info and puts the same fixed sample text and font address on both views.
         */
        public void setFontInfo(GameDetailInfo info) {
            String text = "世界杯字体";
            String url = "http://fontcdn.example/wfs/2014-06/shijiebeiyulan.zip";
            mCurrentView.setText(text);
            mPreviewView.setText(text);
            mCurrentView.setFontUrl(url);
            mPreviewView.setFontUrl(url);
        }
    }

    private void uploadFont() {
        StatisticsUtils.uploadTtfFileBtn(getActivity());
        showUploadInfoDialog();
    }

    /**
     * First of two dialogs: confirming opens showUploadFontDialog, while cancelling ends the
     * upload.
     */
    private void showUploadInfoDialog() {
        final Context context = getActivity();
        CustomDialog dialog = new CustomDialog.Builder(context).create();
        dialog.setTitle(R.string.upload_info_dialog_title);
        dialog.setMessage(R.string.upload_info_message);
        dialog.setNegativeButton(context.getResources().getString(R.string.upload_info_cancel_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog.setPositiveButton(context.getResources().getString(R.string.upload_info_ok_btn),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showUploadFontDialog();
                    }
                });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void showUploadFontDialog() {
        final Context context = getActivity();
        CustomDialog dialog = new CustomDialog.Builder(context).create();
        dialog.setTitle(R.string.upload_font_title);
        // Inflated without a parent because the dialog hosts the view through setView.
        View root = LayoutInflater.from(context).inflate(R.layout.upload_font_dialog, null, false);
        final EditText usernameET = (EditText) root.findViewById(R.id.username);
        final EditText qqET = (EditText) root.findViewById(R.id.qq);
        final EditText fontnameET = (EditText) root.findViewById(R.id.fontname);
        // Prefills the font name with the name that init parsed or took from the file.
        fontnameET.setText(mName);
        dialog.setView(root);
        dialog.setPositiveButton(context.getResources().getString(R.string.upload_font_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String fontName = fontnameET.getText().toString().trim();
                        // An empty name after trimming shows an error on the field; only the valid
                        // branch calls dismiss and starts the upload.
                        if (TextUtils.isEmpty(fontName)) {
                            fontnameET
                                    .setError(context
                                            .getString(R.string.upload_font_empty_fontname));
                        } else {
                            String qq = qqET.getText().toString();
                            String username = usernameET.getText().toString();
                            // The username and the other text field are passed untrimmed and may
                            // be empty; only the font name is required.
                            uploadFile(fontName, username, qq);
                            dialog.dismiss();
                        }
                    }
                });

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void uploadFile(String fontName, String username, String qq) {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and then no toast is shown and no
        // service is started.
        if (activity != null) {
            Toast.makeText(activity, R.string.upload_ttf_tips, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(activity, UploadFontService.class);
            intent.putExtra("extra_fontname", fontName);
            intent.putExtra("extra_qq", qq);
            intent.putExtra("extra_user", username);
            // The service gets the file path, not its content; these extra keys must match the
            // ones UploadFontService reads.
            intent.putExtra("extra_fontpath", mZhPath);
            activity.startService(intent);
        }
    }

}
