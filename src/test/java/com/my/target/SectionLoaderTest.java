/*
 * Checks how SectionLoader and HtmlSectionLoader turn server replies into ad sections for slot 7
 * of the "standard" format. Each test serves a JSON or VAST body under /target/7/ on
 * StandInServer, loads through AdConfig, and inspects the banners, mediation networks or follow-up
 * requests. Serving the same path again replaces the body for a second load in the same test.
 * Recorded requests are forgotten before and after each test, so request counts are per test.
 */
package com.my.target;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SectionLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.forget();
    }

    @After
    public void tearDown() {
        server.forget();
    }

    private void serve(String path, String body) {
        // Paths are relative to /target/, so "7/" is the path the loader for slot 7 is expected to
        // request.
        server.serve("/target/" + path, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String banner(String id) {
        // A banner with id, type and source; the banner in the first test that has only a type is
        // rejected.
        return "{\"id\":\"" + id + "\",\"type\":\"html\",\"source\":\"<p>ad</p>\"}";
    }

    private AdSection load(boolean mediation) {
        return SectionLoader.newLoader(new AdConfig("standard", 7, mediation)).load(context);
    }

    @Test
    public void jsonSectionTakesItsFirstBannerAndRejectsAnInvalidOne() {
        serve("7/", "{\"standard\":{\"banners\":[" + banner("b1") + "," + banner("b2") + "]}}");
        AdSection section = load(true);
        // Two banners are served, but only the first, b1, is kept, and it takes a single request.
        assertEquals(1, section.getBanners().size());
        assertEquals("b1", ((Banner) section.getBanners().get(0)).getId());
        assertEquals(1, server.requests("/target/7/").size());

        serve("7/", "{\"standard\":{\"banners\":[{\"type\":\"html\"}]}}");
        // With its only banner invalid, the section has nothing left and load returns null.
        assertNull(load(true));
    }

    @Test
    public void mediationOnlySectionIsKeptWhenMediationIsEnabled() {
        // The second network has an empty name and is dropped, leaving only "own", whose banner
        // forms a nested AdSection.
        serve("7/", "{\"mediation\":{\"networks\":[{\"name\":\"own\",\"banner\":" + banner("m1")
                + "},{\"name\":\"\"}]}}");
        AdSection section = load(true);
        assertTrue(section.getBanners().isEmpty());
        MediationAd.Network network = section.getMediationAd().getNetworks().get(0);
        assertEquals(1, section.getMediationAd().getNetworks().size());
        assertEquals("own", network.name);
        assertEquals("m1", ((Banner) ((AdSection) network.ad).getBanners().get(0)).getId());

        // With mediation off, the same reply yields no section.
        assertNull(load(false));
    }

    @Test
    public void additionalDataQueuesItsFollowUpRequest() {
        // The additionalData url points back at the server, so the loader's follow-up fetch is
        // counted; directLink from that entry ends up on the loaded banner.
        serve("7/", "{\"standard\":{\"banners\":[{\"type\":\"additionalData\",\"url\":\"" + server.url()
                + "/target/more/\",\"directLink\":true}]}}");
        serve("more/", vast(""));
        AdSection section = load(true);
        assertEquals(1, server.requests("/target/more/").size());
        assertTrue(((Banner) section.getBanners().get(0)).isDirectLink());
    }

    @Test
    public void vastGivesVideoBannerWithClickStatAndHtmlEndCard() {
        // The end card is expected from the second companion's HTML resource, past the empty first
        // companion, and as html rather than its static image.
        serve("7/", vast("<Companion/>"));
        Banner banner = (Banner) load(true).getBanners().get(0);
        assertNotNull(banner.getVideoBanner());
        assertFalse(banner.isDirectLink());
        assertEquals("http://click/through", banner.getTrackingLink());
        assertEquals("http://stat/click", banner.getStatHolder().getStats("click").get(0).getUrl());
        assertEquals("html", banner.getEndCard().getType());
        assertEquals("<b>end</b>", banner.getEndCard().getSource());
    }

    private static String vast(String firstCompanion) {
        // Builds a VAST 3.0 inline ad with one linear creative that holds a click-through URL and
        // a click-tracking URL, and a companion creative whose companions start with
        // firstCompanion.
        return "<?xml version=\"1.0\"?><VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                + "<VideoClicks><ClickThrough>http://click/through</ClickThrough>"
                + "<ClickTracking>http://stat/click</ClickTracking></VideoClicks></Linear></Creative>"
                + "<Creative><CompanionAds>" + firstCompanion + "<Companion><HTMLResource><![CDATA[<b>end</b>]]>"
                + "</HTMLResource><StaticResource>http://img/2.png</StaticResource></Companion>"
                + "</CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
    }

    @Test
    public void htmlSectionIsDroppedWithoutHtmlWrapperAndKeptWithIt() {
        AdConfig config = new AdConfig("standard", 7, true);
        serve("7/", "{\"standard\":{\"banners\":[" + banner("h1") + "]}}");
        // HtmlSectionLoader needs a top-level html_wrapper; without one, load returns null even
        // though the banner is valid.
        assertNull(HtmlSectionLoader.newLoader(config).load(context));

        serve("7/", "{\"html_wrapper\":\"<html>%s</html>\",\"standard\":{\"banners\":[" + banner("h1") + "]}}");
        HtmlAdSection section = HtmlSectionLoader.newLoader(config).load(context);
        assertEquals("h1", ((Banner) section.getFirstBanner()).getId());
        assertEquals("<html>%s</html>", section.htmlWrapper);
        // The wrapper is moved onto htmlWrapper and removed from sectionData.
        assertFalse(section.sectionData.has("html_wrapper"));
    }
}
