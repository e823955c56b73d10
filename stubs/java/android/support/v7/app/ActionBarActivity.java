/* Stand-in for appcompat-v7's ActionBarActivity (not served as a jar): a support-v4 FragmentActivity whose
 * support action bar wraps the framework action bar of the activity's theme. */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
    private ActionBar mActionBar;

    /** The framework action bar wrapped as a v7 one, or null when the theme has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (mActionBar == null || mActionBar.mBar != bar) {
            mActionBar = new ActionBar(bar);
        }
        return mActionBar;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        onSupportContentChanged();
    }

    /** Called after the content view has changed (setContentView/addContentView). */
    public void onSupportContentChanged() {
    }
}
