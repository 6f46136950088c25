/*
 * The rules the news rest on: what the publisher's page and feeds may hold, and which links open.
 */
package sa.selrivex.personalhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsDataTest {
    @Test
    public void spaPageGivesCheckedEntries() throws Exception {
        assertThrows(Exception.class, () -> NewsData.parseSpa("<html></html>"));
        JSONArray main = new JSONArray()
                .put(new JSONObject().put("uuid", "N12").put("title", "أ").put("sharable_link", "spa.gov.sa/link/12").put("published_at", 100))
                .put(new JSONObject().put("uuid", "N13").put("title", "ب"))
                .put(new JSONObject().put("uuid", "X14").put("title", "ج"))
                .put(new JSONObject().put("uuid", "N15").put("title", ""));
        String page = "<script id=\"__NEXT_DATA__\" type=\"application/json\">" + new JSONObject().put("props", new JSONObject().put("pageProps", new JSONObject().put("mainNews", main))) + "</script>";
        JSONArray items = NewsData.parseSpa(page);
        assertEquals(2, items.length());
        assertEquals("https://spa.gov.sa/link/12", items.getJSONObject(0).getString("link"));
        assertEquals(100_000L, items.getJSONObject(0).getLong("publishedAt"));
        assertEquals("https://www.spa.gov.sa/ar/N13", items.getJSONObject(1).getString("link"));
    }

    @Test
    public void rssRefusesDoctypesAndUnsafeLinks() throws Exception {
        assertThrows(Exception.class, () -> NewsData.parseRss("<?xml version=\"1.0\"?><!doctype rss><rss/>".getBytes("UTF-8")));
        String feed = "<rss><channel><item><title>" + "ع".repeat(300) + "</title><link>http://www.moh.gov.sa/a</link></item>"
                + "<item><title>ب</title><link>https://evil.example/b</link></item><item><title></title><link>https://moh.gov.sa/c</link></item></channel></rss>";
        JSONArray items = NewsData.parseRss(feed.getBytes("UTF-8"));
        assertEquals(1, items.length());
        assertEquals("https://www.moh.gov.sa/a", items.getJSONObject(0).getString("link"));
        assertEquals(240, items.getJSONObject(0).getString("title").length());
    }

    @Test
    public void onlyPublishersHttpsLinksAreSafe() {
        assertTrue(NewsData.safeLink("https://www.uqn.gov.sa/x"));
        assertTrue(NewsData.safeLink("https://ksaa.gov.sa:443/x"));
        assertFalse(NewsData.safeLink("http://www.spa.gov.sa/x"));
        assertFalse(NewsData.safeLink("https://user@www.spa.gov.sa/x"));
        assertFalse(NewsData.safeLink("https://www.spa.gov.sa:8443/x"));
        assertFalse(NewsData.safeLink("https://spa.gov.sa.evil.example/x"));
        assertFalse(NewsData.safeLink("not a link"));
    }

    @Test
    public void anotherPublishersCacheIsNeverShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("home", 0).edit().putString("news48", "{\"source\":\"moh\",\"items\":[]}").commit();
        Harness.config(app, "{\"newsSource48\":\"moh\"}");
        assertEquals("moh", NewsData.cache(app).getString("source"));
        Harness.config(app, "{\"newsSource48\":\"bbc\"}");
        assertEquals(0, NewsData.cache(app).length());
        assertEquals(0, NewsData.refresh(app, true).length());
    }
}
