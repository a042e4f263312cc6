/*
 * Support widget URLs, all built from a base site read from settings, which falls back to a
 * default.
 */
package ru.pelraro.mrgservice;

final class MRGSSupportDefine {
    final static String SUPPORT_SITE = MRGSSettings.get("support.site.url", "https://widget.support.my.games");
    final static String SUPPORT_URL = SUPPORT_SITE + "/?";
    final static String SUPPORT_CHECK_URL = SUPPORT_SITE + "/notification/?";
    final static String UPLOAD_URL = SUPPORT_SITE + "/upload.php";
}
