package yi.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateHelperTest {

    @Test
    public void updateCheckRejectsMissingListsAndAnswersNoUpdateForNoApps() {
        AppUpdateHelper helper = AppUpdateHelper.instance(RuntimeEnvironment.getApplication());
        ArrayList<AppUpdateHelper.AppUpdateInfoExtra> updates = new ArrayList<AppUpdateHelper.AppUpdateInfoExtra>();

        // A null list is rejected as invalid, not treated as empty.
        assertEquals(AppUpdateHelper.ERROR_CODE_INVALID_PARAMETERS, helper.checkMultipleUpdatesSyncExtra(null, updates));
        // An empty list counts as valid input and answers that no update is available.
        assertEquals(AppUpdateHelper.ERROR_CODE_NO_UPDATE_AVAILABLE,
                helper.checkMultipleUpdatesSyncExtra(new ArrayList<AppUpdateHelper.AppInfo>(), updates));
        // Neither call adds anything to the output list.
        assertEquals(0, updates.size());
    }
}
