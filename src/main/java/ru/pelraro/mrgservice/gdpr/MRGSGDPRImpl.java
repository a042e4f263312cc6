package ru.pelraro.mrgservice.gdpr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The GDPR dialog: the page (assets/mrgs_gdpr.html) and its translations (assets/mrgs_gdpr_translations.json,
 * a list of maps with "language" and one text per page placeholder) ship with the app.
 */
public class MRGSGDPRImpl {
    static final String PAGE = "mrgs_gdpr.html";
    static final String TRANSLATIONS = "mrgs_gdpr_translations.json";

    /**
     * Shows the dialog in the language (English when the page has no such translation). The receiver
     * gets Activity.RESULT_OK when the user accepts, RESULT_CANCELED otherwise, and the boolean
     * "ADVERTISING_ACCEPT_RESULT".
     */
    public static void showGDPR(Activity activity, String language, ResultReceiver receiver) {
        MRGSGDPRActivity.Builder builder = new MRGSGDPRActivity.Builder();
        builder.setFileName(PAGE);
        builder.setWebViewColor(Color.BLACK);
        builder.setResultReceiver(receiver);
        builder.setLanguage(language);
        MRGSGDPRActivity.showGDPR(activity, builder);
    }

    static Collection<String> getSupportedLanguagesInternal(Context context) {
        List<String> languages = new ArrayList<>();
        MRGSList translations = getGDPRTranslation(context).orElse(new MRGSList());
        for (Object translation : translations) {
            languages.add((String) ((MRGSMap) translation).get("language"));
        }
        return languages;
    }

    static Optional<MRGSList> getGDPRTranslation(Context context) {
        try {
            return Optional.ofNullable(MRGSJson.listWithString(MRGSStreamUtils.streamToString(context.getAssets().open(TRANSLATIONS))));
        } catch (Exception e) {
            MRGSLog.error("Can not read gdpr translations", e);
            return Optional.empty();
        }
    }
}
