/*
 * parse hands each InLine element of the document to parseInLine, which appends a VideoBanner to a
 * list kept on the parser, and getBanners returns that same list. Repeated parse calls add to it
 * rather than replacing it. Every tag lookup uses getElementsByTagName, which matches descendants
 * at any depth, not only direct children. vastData keeps the latest input even when it cannot be
 * read.
 */
package com.my.target;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a VAST document: one video banner per InLine ad with a Linear creative, with its
 * ClickThrough link, ClickTracking URLs as "click" stats, its companions' HTMLResource and
 * StaticResource, and the text of an Extension of type "CTA".
 */
public class VideoAdParser<T> {
    /**
     * Never cleared, so it holds banners from every parse call on this instance.
     */
    private final List<VideoBanner<T>> banners = new ArrayList<>();
    private String vastData;

    public static <T> VideoAdParser<T> newParser(AdConfig adConfig, AdRequest adRequest, Context context) {
        return new VideoAdParser<>();
    }

    private VideoAdParser() {
    }

    public void parse(String vast) {
        // Stored before parsing, so getVastData returns the input even when parsing fails.
        vastData = vast;
        // Any exception, from malformed XML to a failed cast, stops the loop; banners from earlier
        // InLine elements stay in the list.
        try {
            NodeList inLines = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(vast))).getElementsByTagName("InLine");
            for (int i = 0; i < inLines.getLength(); i++) {
                parseInLine((Element) inLines.item(i));
            }
        } catch (Exception e) {
            Log.w("VideoAdParser", "unreadable VAST", e);
        }
    }

    private void parseInLine(Element inLine) {
        NodeList linears = inLine.getElementsByTagName("Linear");
        // An InLine with no Linear anywhere beneath it yields no banner at all.
        if (linears.getLength() == 0) {
            return;
        }
        // Only the first Linear is used; ClickThrough and ClickTracking are searched only inside
        // it.
        Element linear = (Element) linears.item(0);
        VideoBanner<T> banner = new VideoBanner<>();
        banner.trackingLink = text(linear, "ClickThrough");
        for (Element click : elements(linear, "ClickTracking")) {
            banner.getStatHolder().addStat(new Stat("click", click.getTextContent().trim()));
        }
        // Companions are searched in the whole InLine, not just inside the Linear.
        for (Element companion : elements(inLine, "Companion")) {
            banner.companionBanners.add(new CompanionBanner(text(companion, "HTMLResource"),
                    text(companion, "StaticResource")));
        }
        for (Element extension : elements(inLine, "Extension")) {
            // When several Extensions have type CTA, the last one's text wins.
            if ("CTA".equals(extension.getAttribute("type"))) {
                banner.ctaText = extension.getTextContent().trim();
            }
        }
        banners.add(banner);
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static String text(Element parent, String tag) {
        List<Element> found = elements(parent, tag);
        String text = found.isEmpty() ? "" : found.get(0).getTextContent().trim();
        // Blank text counts as absent: an element holding only spaces trims to an empty string and
        // gives null, as does a missing tag.
        return text.isEmpty() ? null : text;
    }

    public List<VideoBanner<T>> getBanners() {
        return banners;
    }

    public String getVastData() {
        return vastData;
    }
}
