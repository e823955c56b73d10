package com.calvilor.gamecenter.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.utils.JsonCache;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkChainTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    /**
     * A request of the given type for page pn, with 12 items per page.
     */
    private static Request page(int type, int pn) {
        Request req = RequestFactory.build(type);
        req.setPage(pn);
        req.setPageNum(12);
        return req;
    }

    @Test
    public void aListWithDataIsCachedUnderItsUrlAndAnEmptyOneIsNot() {
        Response first = TestSupport.send(page(1, 0));
        assertEquals(0, first.getResult());
        assertFalse(((AppList) first.get_data().get(0)).mApps.isEmpty());
        // Page 1200 is past the end, so the response holds no data.
        assertEquals(0, TestSupport.send(page(1, 1200)).get_data().size());
        JsonCache cache = JsonCache.getInstance(TestSupport.app());
        // A rebuilt request has the same URL and so finds the same cache entry.
        assertNotNull(cache.get(page(1, 0).getUrl()));
        assertNull(cache.get(page(1, 1200).getUrl()));
    }

    @Test
    public void aFailedRequestGives10000AndNoData() {
        // the server knows no "searchsug" path
        Response failed = TestSupport.send(RequestFactory.build(8));
        // 10000 is the result a request gets when it fails.
        assertEquals(10000, failed.getResult());
        assertEquals(0, failed.get_data().size());
    }
}
