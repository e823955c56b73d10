package com.alrorio.fontcon;

import android.os.Bundle;
import android.widget.TextView;

import com.calvilor.gamecenter.ui.BaseActivity;
import com.calvilor.gamecenter.utils.StatisticsUtils;

public class NoticeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice_activity);
        setupActionBar();

        TextView content = (TextView) findViewById(R.id.disclaim_content);
        String appName = getString(R.string.app_name);
        String email = getString(R.string.email);
        // Literal words in the string are replaced. appname is replaced before email, so an app
        // name containing "email" has that part replaced too. A "$" or "\" in either value is read
        // as a replacement escape by replaceAll.
        String contentText = getString(R.string.dialog_disclaimer_content)
                .replaceAll("appname", appName).replaceAll("email", email);
        content.setText(contentText);

    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticsUtils.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticsUtils.onPause(this);
    }

}
