/*
 * Shows a full-screen dialog that loads a consent HTML page from the app's assets into a WebView.
 * It replaces placeholder tokens in the page with a translation picked by language, then reports
 * the user's choice through a ResultReceiver. showGDPR packs a Builder's settings into fragment
 * arguments; onCreate reads them back, and onCreateView builds the layout and loads the page. The
 * WebView client watches navigations to about:blank to detect acceptance, while Back, a load
 * error, an unreadable asset or missing arguments cancel. The mAlreadyDismissed flag lets only the
 * first accept or cancel send a result and dismiss the dialog.
 */
package ru.pelraro.mrgservice.gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.mrgsgdpr.R;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class MRGSGDPRActivity extends DialogFragment {
    private static final String ERROR_BUTTON_DEFAULT = "OK";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    /**
     * Argument keys shared by Builder.build and extractDataFromArguments; both sides must use the
     * same constants or the data is lost.
     */
    private static final String FILE_KEY = "GDPR_FILE";
    private static final String COLOR_KEY = "WEBVIEW_BACKGROUND";
    private static final String RECEIVER_KEY = "GDPR_RESULT_RECEIVER";
    private static final String LANGUAGE_KEY = "LANGUAGE";
    private static final String BLANK_PAGE_URL = "about:blank";
    /**
     * Tokens written in the asset HTML; translateText replaces each one with the translation value
     * stored under its matching lowercase key.
     */
    private static final String GDPR_ADVERTISING_CHECK_BOX = "$GDPR_ADVERTISING_CHECK_BOX$";
    private static final String GDPR_ADVERTISING_TEXT = "$GDPR_ADVERTISING_TEXT$";
    private static final String GDPR_CONTINUE_BUTTON = "$GDPR_CONTINUE_BUTTON$";
    private static final String GDPR_HEADER = "$GDPR_HEADER$";
    private static final String GDPR_SUBMIT_BUTTON = "$GDPR_SUBMIT_BUTTON$";
    private static final String GDPR_TEXT = "$GDPR_TEXT$";
    private static final String GDPR_UPDATE_CHECKBOX = "$GDPR_UPDATE_CHECK_BOX$";
    private static final String GDPR_UPDATE_HEADER = "$GDPR_UPDATE_HEADER$";
    private static final String GDPR_UPDATE_TEXT = "$GDPR_UPDATE_TEXT$";
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    private String gdprFileName;
    private ResultReceiver resultReceiver;

    private ProgressBar mProgress;
    private WebView mWebView;

    /**
     * Set by the first accept or cancel, so later calls from Back, errors or page navigations do
     * nothing.
     */
    private boolean mAlreadyDismissed;
    private boolean mPageLoaded = false;

    /**
     * Read by the delayed runnable in setProgress to learn whether progress was switched back on
     * during its 50 ms wait.
     */
    private volatile boolean mInProgress;

    private int mBackgroundColor;
    /**
     * userAcceptedGDPR and withAdvertising are set just before sendResult and become the result
     * code and the ADVERTISING_ACCEPT_RESULT extra.
     */
    private boolean userAcceptedGDPR;
    private boolean withAdvertising;
    /**
     * Stays "en" unless the arguments name a language that isLanguageSupported accepts.
     */
    private String language = "en";

    /**
     * Putting the Builder output into the arguments lets a fragment recreated by the system read
     * the same file, color, receiver and language again.
     */
    public static void showGDPR(Activity activity, Builder builder) {
        FragmentManager fm = activity.getFragmentManager();
        MRGSGDPRActivity frag = new MRGSGDPRActivity();
        frag.setArguments(builder.build());
        frag.show(fm,"MRGSGDPR");
    }

    /**
     * @param bundle - полученный {@link MRGSGDPRActivity#getArguments()}
     * @return true если данные успешно получены, false - если не успешно
     */
    private boolean extractDataFromArguments(Bundle bundle) {
        gdprFileName = bundle.getString(FILE_KEY);
        resultReceiver = bundle.getParcelable(RECEIVER_KEY);
        String language = bundle.getString(LANGUAGE_KEY);
        // An empty, missing or unsupported language keeps the current default instead of failing.
        if (isLanguageSupported(language)) {
            this.language = language;
        }

        mBackgroundColor = bundle.getInt(COLOR_KEY, Color.BLACK);
        // Only the file name and the receiver are required; language and color are optional.
        return gdprFileName != null && resultReceiver != null;
    }

    private boolean isLanguageSupported(String language) {
        if (MRGSStringUtils.isEmpty(language)) {
            return false;
        }

        // Uses an exact contains check here, while getTranslationForLanguage later compares
        // ignoring case.
        return MRGSGDPRImpl.getSupportedLanguagesInternal(getActivity()).contains(language);
    }

    /**
     * @param fileName - имя файла для чтения
     * @return Optional.of(string data from file) в случае успеха, Optional.empty() в случае неудачи чтения.
     */
    private Optional<String> getGdprDataFromFile(String fileName) {
        // Any failure, such as a missing asset or a read error, is logged and becomes empty; a
        // null string from the stream also becomes empty through ofNullable.
        try {
            AssetManager assets = getActivity().getAssets();
            InputStream file = assets.open(fileName);
            String data = MRGSStreamUtils.streamToString(file);
            return Optional.ofNullable(data);
        } catch (Exception e) {
            MRGSLog.error("Can not open gdpr file", e);
            return Optional.empty();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Activity onCreate");
        // Reset on every creation so a fresh fragment can report a result.
        mAlreadyDismissed = false;

        // Данные не корректны - прекращаем
        if (!extractDataFromArguments(getArguments())) {
            userHasCanceledGDPR();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back in the dialog is turned into a cancel instead of a plain dismiss, so the caller
        // still gets a result.
        return new Dialog(getActivity(), R.style.GDPRTheme) {
            @Override
            public void onBackPressed() {
                userHasCanceledGDPR();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The root is built first because it creates mWebView, which setLayerType and loadData
        // need.
        FrameLayout root = createRootLayout(inflater.getContext());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            // До KitKat webview использует программный рендеринг
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // A missing translation still loads the untranslated page; only a missing or unreadable
        // file cancels.
        Optional<String> gdprData = getGdprDataFromFile(gdprFileName);
        if (gdprData.isPresent()) {
            // Переводим содержимое файла
            Optional<MRGSList> translations = MRGSGDPRImpl.getGDPRTranslation(getActivity());

            Optional<MRGSMap> translation = getTranslationForLanguage(translations, language);

            String data = gdprData.get();
            if (translation.isPresent()) {
                data = translateText(gdprData.get(), translation.get());
            }
            loadData(data);
        } else {
            userHasCanceledGDPR();
        }
        return root;
    }

    private FrameLayout createRootLayout(Context context) {
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(mBackgroundColor);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            // Reapplies the immersive flags on every window focus change, since the system bars
            // can reappear when focus returns.
            root.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    setFullScreenMode();
                }
            });
        }

        addWebView(root);
        addProgressBar(root);
        // Shows the spinner and hides the WebView until onPageFinished calls setProgress(false).
        setProgress(true);

        return root;
    }

    private void setFullScreenMode(){
        // Below Jelly Bean nothing is changed; from KitKat the sticky immersive flag is added on
        // top of the same set.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
            int flags;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
                flags=View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }else{
                flags=View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            // Needs a created dialog; it is reached only through the focus listener attached to
            // the shown window.
            Window dialogWindow = getDialog().getWindow();
            dialogWindow.getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Получение перевода gdpr окна для установленного языка
     *
     * @param translations - переводы окна gdpr
     * @param language     - язык перевода
     * @return Optional.of(translation) в случае наличия требуемого языка в списке переводов,
     * Optional.empty() в прочих случаях
     */
    private Optional<MRGSMap> getTranslationForLanguage(Optional<MRGSList> translations, String language) {
        if (!translations.isPresent()) {
            return Optional.empty();
        }

        MRGSList translationsList = translations.get();
        // Each item is cast to MRGSMap. An entry without "language" defaults to "" and so never
        // matches a non-empty language; "ru" matches an entry whose language is "RU".
        for (Object item : translationsList){
            MRGSMap translation = (MRGSMap) item;
            String translationLanguage = (String) translation.get("language","");
            if (translationLanguage.equalsIgnoreCase(language)){
                return Optional.of(translation);
            }
        }

        return Optional.empty();
    }

    /**
     * Замена заголовков и текстовых строк в gdpr окне на перевод этого файла.
     *
     * @param text        текст веб страницы
     * @param translation перевод
     * @return Текст веб страницы с переведеными заголовками и текстовыми строками
     */
    private String translateText(String text, MRGSMap translation) {
        // Tokens are replaced only when the page has one of the two header tokens; otherwise the
        // text comes back unchanged. Each of the nine tokens is replaced everywhere by
        // String.replace, so "$GDPR_TEXT$" becomes the translation's "gdpr_text" value.
        if (text.contains(GDPR_HEADER) || text.contains(GDPR_UPDATE_HEADER)) {

            List<MRGSPair<String, String>> fieldsToTranslate = new ArrayList<>();

            fieldsToTranslate.add(new MRGSPair<>(GDPR_HEADER, "gdpr_header"));
            fieldsToTranslate.add(new MRGSPair<>(GDPR_UPDATE_HEADER, "gdpr_update_header"));
            fieldsToTranslate.add(new MRGSPair<>(GDPR_TEXT, "gdpr_text"));
            fieldsToTranslate.add(new MRGSPair<>(GDPR_UPDATE_TEXT, "gdpr_update_text"));
            fieldsToTranslate.add(new MRGSPair<>(GDPR_UPDATE_CHECKBOX, "gdpr_update_check_box"));
            fieldsToTranslate.add(new MRGSPair<>(GDPR_ADVERTISING_TEXT, "gdpr_advertising_text"));
            fieldsToTranslate.add(new MRGSPair<>(GDPR_ADVERTISING_CHECK_BOX, "gdpr_advertising_check_box"));
            fieldsToTranslate.add(new MRGSPair<>(GDPR_SUBMIT_BUTTON, "gdpr_submit_button"));
            fieldsToTranslate.add(new MRGSPair<>(GDPR_CONTINUE_BUTTON, "gdpr_continue_button"));

            for (MRGSPair<String, String> field : fieldsToTranslate) {
                text = text.replace(field.first, (String) translation.get(field.second));
            }
        }
        return text;
    }

    private void sendResult() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("ADVERTISING_ACCEPT_RESULT", withAdvertising);
        // Accepting gives RESULT_OK and cancelling gives RESULT_CANCELED; the advertising choice
        // travels separately in the bundle.
        int result = userAcceptedGDPR ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        if (resultReceiver != null) {
            resultReceiver.send(result, bundle);
        }
    }

    private void userHasAcceptedGDPR(boolean accepted) {
        if (!mAlreadyDismissed) {
            mAlreadyDismissed = true;
            // Loading is stopped before the result is sent so the page cannot trigger further
            // callbacks while closing.
            mWebView.stopLoading();
            // Отпускаем гейм клиент
            withAdvertising = accepted;
            userAcceptedGDPR = true;

            sendResult();

            // Allowing state loss lets the dismissal go through even if the activity has already
            // saved its state.
            dismissAllowingStateLoss();
        }
    }

    private void userHasCanceledGDPR() {
        if (!mAlreadyDismissed) {
            mAlreadyDismissed = true;
            // The WebView may not exist yet, because onCreate can cancel before onCreateView runs.
            if (mWebView != null) {
                mWebView.stopLoading();
            }
            // Отпускаем гейм клиент
            withAdvertising = false;
            userAcceptedGDPR = false;

            sendResult();

            dismissAllowingStateLoss();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup root) {
        mWebView = new WebView(root.getContext());
        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        // The page runs with JavaScript and DOM storage enabled, and its console output is logged
        // by SupportWebChromeClient.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A minimum of 1 keeps WebView from enlarging small font sizes set by the page.
        mWebView.getSettings().setMinimumFontSize(1);
        mWebView.getSettings().setMinimumLogicalFontSize(1);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }

        mWebView.setLayoutParams(MATCH);

        root.addView(mWebView);
    }

    private void addProgressBar(ViewGroup root) {
        mProgress = new ProgressBar(root.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(lp);
        root.addView(mProgress);
    }

    /**
     * Showing the spinner is immediate; hiding it waits 50 ms and is skipped if progress was
     * turned back on meanwhile. Both views must already exist.
     */
    private void setProgress(boolean inProgress) {
        mInProgress = inProgress;
        if (inProgress) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    private void loadData(String data) {
        // With a null base URL WebView uses about:blank as the page origin, the same prefix
        // shouldOverrideUrlLoading treats as the page's result navigation.
        mWebView.loadDataWithBaseURL(
                null,
                data,
                "text/html",
                "utf-8",
                null
        );
    }

    private void handleError(final Exception error) {
        // Errors after dismissal are ignored; otherwise the dialog is cancelled on the main
        // thread, since WebView and UI calls belong there.
        if (mAlreadyDismissed) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MRGSGDPRActivity.this.userHasCanceledGDPR();
            }
        });
    }

    private void runOnUiThread(Runnable action) {
        Looper looper = Looper.getMainLooper();
        // Runs the action at once when already on the main looper's thread, otherwise posts it to
        // that looper.
        if (looper.getThread() == Thread.currentThread()) {
            action.run();
        } else {
            new Handler(looper).post(action);
        }
    }

    private class SupportWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // about:blank URLs stay in the WebView (false) and are checked for consent markers.
            // Any other link opens in an outside app through ACTION_VIEW and is blocked here
            // (true).
            if (url.startsWith(BLANK_PAGE_URL)) {
                dismissIfNeeded(url);
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mPageLoaded = true;
            super.onPageFinished(view, url);
            // The finished page replaces the spinner after the 50 ms delay in setProgress.
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error ends in a cancel; the description and code only form the
            // exception message.
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        private void dismissIfNeeded(String url) {
            // Plain substring checks on the whole URL. For example,
            // "about:blank?checkboxAgree&checkboxContact" accepts with advertising,
            // "about:blank?checkboxAgree" accepts without it, and "about:blank?checkboxContact"
            // alone does nothing.
            boolean checkboxAgree = url.contains("checkboxAgree");
            boolean checkboxContact = url.contains("checkboxContact");

            if (checkboxAgree) {
                // Согласиться
                userHasAcceptedGDPR(checkboxContact);
            }
        }
    }

    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Produces text such as "LOG - message" from the level and the text of the console
            // message.
            String message = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
            MRGSLog.vp("MRGSGDPR Console " + message);
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Neither super nor any field is saved, so a recreated dialog relies only on its arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // состояние окна не сохраняется
    }

    /**
     * Collects the dialog settings and turns them into the argument bundle read by
     * extractDataFromArguments. Leaving the file name or receiver unset makes the dialog cancel
     * right after creation.
     */
    public static class Builder {
        private String fileName;
        private int webViewColor;
        private ResultReceiver resultReceiver;
        private String language;

        void setFileName(String fileName) {
            this.fileName = fileName;
        }

        void setWebViewColor(int webViewColor) {
            this.webViewColor = webViewColor;
        }

        void setResultReceiver(ResultReceiver resultReceiver) {
            this.resultReceiver = resultReceiver;
        }

        void setLanguage(String language) {
            this.language = language;
        }

        Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putString(FILE_KEY, fileName);
            // A null language is left out, so the fragment keeps its "en" default.
            if (language != null) {
                bundle.putString(LANGUAGE_KEY, language);
            }
            // The color is always written, so an unset builder passes 0, which is transparent, and
            // the Color.BLACK fallback is not used.
            bundle.putInt(COLOR_KEY, webViewColor);
            bundle.putParcelable(RECEIVER_KEY, resultReceiver);
            return bundle;
        }
    }
}
