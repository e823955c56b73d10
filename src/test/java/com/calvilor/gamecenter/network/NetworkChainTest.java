package com.calvilor.gamecenter.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvilor.gamecenter.TestSupport;
import com.calvilor.gamecenter.model.AppItemInfo;
import com.calvilor.gamecenter.model.AppList;
import com.calvilor.gamecenter.utils.JsonCache;

import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.rules.TestRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkChainTest {
    @Rule
    public final TestRule settle = TestSupport.settle();

    private static Request page(int type, int pn) {
        Request req = RequestFactory.build(type);
        req.setPage(pn);
        req.setPageNum(12);
        return req;
    }

    private static AppList apps(Response resp) {
        assertEquals(0, resp.getResult());
        return (AppList) resp.get_data().get(0);
    }

    @Test
    public void recommendedListPagesByOffsetAndEndsWithNoData() {
        AppList first = apps(TestSupport.send(page(1, 0)));
        AppList next = apps(TestSupport.send(page(1, 12)));
        assertEquals(12, first.mApps.size());
        assertFalse(next.mApps.isEmpty());
        Set<String> docids = new HashSet<String>();
        for (AppItemInfo app : first.mApps) {
            docids.add(app.getDocid());
            assertTrue(app.getDownloadurl().startsWith("http://"));
            assertTrue(app.getSize() > 0);
        }
        for (AppItemInfo app : next.mApps) {
            assertTrue("pages overlap", docids.add(app.getDocid()));
        }
        Response end = TestSupport.send(page(1, 1200));
        assertEquals(0, end.get_data().size());
        // a list with data is cached under its URL, an empty one is not
        JsonCache cache = JsonCache.getInstance(TestSupport.app());
        assertNotNull(cache.get(page(1, 0).getUrl()));
        assertNull(cache.get(page(1, 1200).getUrl()));
    }

    @Test
    public void searchGivesTotalAndMatchesOrRecommendsWhenNothingMatches() {
        Request hit = RequestFactory.build(6);
        hit.setSearchword("手写");
        Response found = TestSupport.send(hit);
        assertEquals(0, found.getResult());
        int total = (Integer) found.get_data().get(0);
        assertTrue(total > 0);
        assertEquals(Math.min(total, 12), ((AppList) found.get_data().get(1)).mApps.size());

        Request miss = RequestFactory.build(6);
        miss.setSearchword("nosuchfontanywhere");
        Response none = TestSupport.send(miss);
        assertEquals(0, none.getResult());
        assertEquals(0, ((Integer) none.get_data().get(0)).intValue());
    }

    @Test
    public void detailLooksUpTheFontAndAFailedRequestGives10000() {
        AppItemInfo first = apps(TestSupport.send(page(1, 0))).mApps.get(0);
        Request detail = RequestFactory.build(7);
        detail.addGetParameter("id", first.getDocid());
        Response resp = TestSupport.send(detail);
        assertEquals(0, resp.getResult());
        AppItemInfo info = (AppItemInfo) resp.get_data().get(0);
        assertEquals(first.getPackageName(), info.getPackageName());
        assertEquals(first.getSname(), info.getSname());

        // the server knows no "searchsug" path: the chain reports a failed request
        Response failed = TestSupport.send(RequestFactory.build(8));
        assertEquals(10000, failed.getResult());
        assertEquals(0, failed.get_data().size());
    }
}
