/* Stand-in for appcompat-v7's ActionBar (not served as a jar): handed out by
 * ActionBarActivity.getSupportActionBar(), it passes the calls on to the framework action bar. */
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar mBar;

    ActionBar(android.app.ActionBar bar) {
        mBar = bar;
    }

    public void setHomeButtonEnabled(boolean enabled) {
        mBar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setIcon(int resId) {
        mBar.setIcon(resId);
    }
}
