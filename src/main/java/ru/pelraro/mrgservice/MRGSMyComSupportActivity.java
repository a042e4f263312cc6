/*
 * Full-screen Activity that shows the support page in a WebView, with a centered spinner until a
 * page finishes loading. show() starts it with parcelable MyComSupportParams. onCreate builds the
 * views, and loadData fetches the device id asynchronously, then loads a signed URL. The page
 * controls the screen: a URL containing "#/close" finishes it, a load error finishes it with an
 * error broadcast, and the "MRGS" JavaScript bridge saves push info and starts file uploads
 * through MRGSMyComSupportUtilActivity, whose results return to the page as javascript: URLs.
 * Close and error are reported through local broadcasts with the CALLBACK action.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.MyComSupportParams;

public class MRGSMyComSupportActivity
    extends Activity {

    /**
     * One action serves both broadcasts. Error broadcasts carry the message under the ERROR extra
     * and close broadcasts carry no extras, so receivers tell them apart by whether ERROR is
     * present.
     */
    public static final String CALLBACK = "MRGSMyComSupportActivityCallback";
    public static final String ERROR = "ERROR_MESSAGE";

    private static final String PARAMS_KEY = "PARAMS";

    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(
       FrameLayout.LayoutParams.MATCH_PARENT,
       FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Set once the activity is finishing. While set, handleError does nothing and dismissIfNeeded
     * does not call finish() again.
     */
    private boolean alreadyDismissed;
    private WebView webView;
    private MyComSupportParams params;
    private ProgressBar mProgress;
    /**
     * The delayed runnable posted by setProgress(false) reads this flag, so a later
     * setProgress(true) can stop the pending reveal.
     */
    private volatile boolean mInProgress;
    /**
     * Set on the first finished page load. The keyboard callbacks send nothing before this, so
     * window.keyboardSize is only called on a loaded page.
     */
    private boolean pageLoaded = false;



    /**
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context, start
     * this screen.
     */
    public static void show(Context context, MyComSupportParams params) {
        Intent intent = new Intent(context, MRGSMyComSupportActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(PARAMS_KEY, params);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without params no layout is built and no page is loaded.
        params = getIntent().getParcelableExtra(PARAMS_KEY);
        if (params == null) {
            reportParamsError();
        } else {
            setupLayout();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // New params replace the old ones but the page is not reloaded. Only later reads, such as
        // getSecret and the upload intent in startUpload, see the new values.
        this.params = intent.getParcelableExtra(PARAMS_KEY);
        if (this.params == null) {
            reportParamsError();
        }
    }

    private void setupLayout() {
        MRGSLog.vp("MRGSMyComSupportActivity onCreate");
        alreadyDismissed = false;

        // requestWindowFeature only takes effect before setContentView, which is why
        // setContentView comes at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // FLAG_FULLSCREEN is set in every case. isFullscreen additionally hides the navigation
        // bar, and SYSTEM_UI_FLAG_IMMERSIVE is added only from API 19, where that flag exists.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (params.isFullscreen()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        FrameLayout frameLayout = new FrameLayout(this);
        frameLayout.setBackgroundColor(Color.WHITE);

        // The WebView is added before the progress bar, so the FrameLayout draws the spinner on
        // top of it.
        addWebView(frameLayout);
        addProgressBar(frameLayout);

        // The spinner stays visible and the WebView hidden until onPageFinished calls
        // setProgress(false).
        setProgress(true);

        // called when keyboard state changed
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        setContentView(frameLayout);
        // The page does not load here and now; the URL is built and loaded later, inside the
        // device-id callback.
        loadData();


    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStop sets alreadyDismissed when the activity finishes, so it is cleared here to let
        // errors be reported again if the activity comes back.
        alreadyDismissed = false;
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onStop() {
        MRGService.instance().onStop(this);

        // once the screen closes, stop all webView activity and ignore all error messages & callbacks
        if (isFinishing()) {
            // Backgrounding does not reach this branch, because isFinishing() is false then, so
            // only a real finish sends the close broadcast. After handleError, listeners receive
            // the error broadcast first and this close broadcast after it.
            alreadyDismissed = true;
            if (webView != null) {
                webView.stopLoading();
            }
            invokeListenerClose();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's history and leaves the screen only when there is
        // none left.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup layout) {
        webView = new WebView(this);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new SupportWebViewClient());
        webView.setWebChromeClient(new SupportWebChromeClient());
        // The page needs JavaScript and DOM storage. The interface name "MRGS" exposes the
        // @JavascriptInterface methods of MRGSJavaScript to page scripts as window.MRGS.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new MRGSJavaScript(), "MRGS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.getSettings().setSafeBrowsingEnabled(false);
        }
        webView.setLayoutParams(MATCH);
        layout.addView(webView);
    }

    private void addProgressBar(ViewGroup layout) {
        mProgress = new ProgressBar(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(params);
        layout.addView(mProgress);
    }

    /**
     * Showing the spinner happens at once, while hiding it is delayed by 50 ms and re-checks
     * mInProgress. For example, if false is set at 0 ms and true again at 20 ms, the runnable at
     * 50 ms sees true and keeps the spinner shown.
     */
    private void setProgress(boolean value) {
        mInProgress = value;
        if (value) {
            // Show progress, hide webview
            mProgress.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        webView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }


    private void loadData() {
        Uri.Builder uriBuilder = Uri.parse("https://widget.support.my.games/?").buildUpon();
        // Everything, including the URL build, waits for the device id. If MRGSSupportModule is
        // not initialized, nothing loads and the spinner stays visible.
        MRGSDevice.CallbackOpenUDID callbackOpenUDID = new MRGSDevice.CallbackOpenUDID() {
            @Override
            public void result(String openUDID) {
                if(!MRGSSupportModule.isInitialized()) {
                    MRGSLog.error("MRGSMyComSupportDialog is called but MRGSSupportModule not initialized");
                    return;
                }

                String projectId = getProjectId();
                String secret = getSecret();
                String user_id = getCurrentUserId();
                String locale = Locale.getDefault().toString();

                // The signature uses authentication type "1", the project id, the user id and the
                // secret. startUpload signs its post parameters with the same inputs.
                String sign = MRGSMyComSupport.getSignature("1", projectId, user_id, secret);

                uriBuilder.appendQueryParameter("authentication_type", "1");
                uriBuilder.appendQueryParameter("project_id", projectId);
                uriBuilder.appendQueryParameter("user_id", user_id);
                uriBuilder.appendQueryParameter("device_id", openUDID);
                uriBuilder.appendQueryParameter("locale", locale);

                if (MRGSDevice.instance().isAdvertisingIdSet()) {
                    uriBuilder.appendQueryParameter("idfa", MRGSDevice.instance().getAdvertisingId());
                }
                uriBuilder.appendQueryParameter("sign", sign);
                uriBuilder.appendQueryParameter("v", "2");

                Uri uri = uriBuilder.build();
                if (uri != null) {
                    String url = uri.toString();
                    // extra_param is appended to the built string rather than through the builder
                    // and is encoded with URLEncoder form encoding, so a space becomes "+". If
                    // encoding fails, the parameter is left out and the failure is logged.
                    if (!TextUtils.isEmpty(params.getExtraParam())) {
                        try {
                            String encodedParam = URLEncoder.encode(params.getExtraParam(), "utf-8");
                            url += "&extra_param=" + encodedParam;
                        } catch (Exception e) {
                            MRGSLog.vp("MRGSMyComSupport Can not encode extraParam " + params.getExtraParam());
                        }
                    }

                    // Category and text go into the fragment. For example, category "payments"
                    // with text "refund" appends "#/payments/refund". Text is ignored when there
                    // is no category, and neither value is encoded.
                    if (params.getCategory() != null) {
                        url += "#/" + params.getCategory();
                        if (params.getText() != null) {
                            url += "/" + params.getText();
                        }
                    }

                    webView.loadUrl(url);
                    MRGSLog.d("loadData: uri is " + url);
                } else {
                    MRGSLog.d("loadData: uri is null");
                }
            }
        };
        MRGSDevice.instance().getOpenUDID(callbackOpenUDID);
    }

    private void reportParamsError() {

    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either case falls back to the
     * application's _appId.
     */
    private String getProjectId() {
        String projectId = MRGSSupportModule.getMyComSupport().getProjectId();
        if (TextUtils.isEmpty(projectId)) {
            projectId = MRGSApplication.instance()._appId;
        }
        return projectId;
    }

    /**
     * A non-empty secret in params takes precedence over the module's secret.
     */
    private String getSecret() {
        if (MRGSStringUtils.isEmpty(params.getSecret())) {
            return MRGSSupportModule.getMyComSupport().getSecret();
        }
        return params.getSecret();
    }

    private String getCurrentUserId() {
        return MRGSUsers.instance().getCurrentUserId();
    }

    /**
     * Errors are ignored once the screen is finishing. Otherwise, on the UI thread, the WebView is
     * blanked, the error is broadcast and the activity finishes, and that finish triggers the
     * close broadcast in onStop.
     */
    private void handleError(final Exception ex) {
        if (alreadyDismissed) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("about:blank");
                invokeListenerError(ex);
                finish();
            }
        });
    }

    private void invokeListenerError(Exception ex) {
        Intent intent = new Intent(CALLBACK);
        // For load errors, the message takes the form "description (code)", for example "Host not
        // found (-2)".
        intent.putExtra(ERROR, ex.getMessage());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void invokeListenerClose() {
        Intent intent = new Intent(CALLBACK);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class SupportWebViewClient
        extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if ("https".equals(uri.getScheme()) && "widget.support.my.games".equals(uri.getHost())) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no installed app handles the link, so the support page stays as it is
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The close marker is checked both when a load starts and when it finishes, so either
            // callback can end the screen.
            dismissIfNeeded(url);
            super.onPageStarted(view, url, favicon);

        }


        @Override
        public void onPageFinished(WebView view, String url) {
            dismissIfNeeded(url);
            // pageLoaded is set before the spinner is hidden, so keyboard updates start as soon as
            // the page is shown.
            pageLoaded = true;

            super.onPageFinished(view, url);
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The failure becomes an IOException whose message combines the description and the
            // numeric code, and handleError broadcasts that message.
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        private void dismissIfNeeded(String url) {
            // This is a plain substring test, so "#/close" anywhere in the URL, query or fragment
            // included, finishes the activity.
            if (url.contains("#/close") && !alreadyDismissed) {
                finish();
            }
        }
    }

    private class SupportWebChromeClient
        extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Console output is logged at verbose level as "LEVEL - message", and the default
            // handling still runs.
            MRGSLog.v("[My.com Support Console] " + String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()));
            return super.onConsoleMessage(consoleMessage);
        }

    }

    /**
     * Page scripts call these methods on a WebView background thread rather than the UI thread,
     * which is why every WebView call here goes through runOnUiThread.
     */
    public class MRGSJavaScript {

        @JavascriptInterface
        public void setNotificationUrl(String push_id) {
            // The push id is saved only against a current user, and a null or empty user id drops
            // it.
            String user_id = MRGSUsers.instance().getCurrentUserId();
            if (user_id == null || user_id.length() == 0) {
                return;
            }
            MRGSMyComSupport.saveInfo(new MRGSMyComSupport.Info(user_id, push_id));
        }

        @JavascriptInterface
        public void startUpload() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MRGSLog.d("WEBVIEW javascript:window.addFileBtnOnClick()");
                    webView.loadUrl("javascript:window.addFileBtnOnClick()");
                }
            });

            // The callback is a static field on MRGSMyComSupportUtilActivity and is replaced on
            // each startUpload, so only the latest upload reports back to this page.
            MRGSMyComSupportUtilActivity.responseCallback = new MRGSMyComSupportUtilActivity.OnUploadResponseCallback() {
                @Override
                public void onUploadStart() {
                    final String finalJsCommand = "javascript:window.fileOnStartLoading()";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + finalJsCommand);
                            webView.loadUrl(finalJsCommand);
                        }
                    });
                }

                @Override
                public void onUploadFinished(String responseJson) {
                    String finalJsCommand;
                    if (responseJson != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseJson);
                            // The response is expected to be an object whose "file" array holds at
                            // least one entry, and only the first entry is read. A missing "error"
                            // key is sent as "0".
                            JSONObject uploadedFile = jsonObject.getJSONArray("file").getJSONObject(0);
                            String fileName = uploadedFile.optString("md5name");
                            String error = uploadedFile.has("error") ? uploadedFile.optString("error") : "0";
                            finalJsCommand = String.format("javascript:window.addFile(%s, %s)", jsStringLiteral(fileName), jsStringLiteral(error));
                        } catch (Exception e) {
                            MRGSLog.error("Fail to parse upload response from My.com Support", e);
                            // Both a parse failure and a null response send an empty name with the
                            // fixed code '777'.
                            finalJsCommand = "javascript:window.addFile('', '777')";
                        }
                    } else {
                        finalJsCommand = "javascript:window.addFile('', '777')";
                    }

                    final String command = finalJsCommand;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MRGSLog.d("WEBVIEW " + command);
                            webView.loadUrl(command);
                        }
                    });
                }
            };
            // Only non-empty strings and non-zero themes are added, so unset options arrive at
            // MRGSMyComSupportUtilActivity as absent extras.
            Intent intent = new Intent(MRGSMyComSupportActivity.this, MRGSMyComSupportUtilActivity.class);
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalActivityClassName())) {
                intent.putExtra("requestResult", params.getRequestRationalActivityClassName());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalDialogText())) {
                intent.putExtra("dialogText", params.getRequestRationalDialogText());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestRationalDialogHeader())) {
                intent.putExtra("dialogHeader", params.getRequestRationalDialogHeader());
            }
            if (params.getRequestRationalDialogTheme() != 0) {
                intent.putExtra("dialogTheme", params.getRequestRationalDialogTheme());
            }

            if (!MRGSStringUtils.isEmpty(params.getRequestSettingClassName())) {
                intent.putExtra("settingResult", params.getRequestSettingClassName());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsDialogText())) {
                intent.putExtra("settingsDialogText", params.getRequestSettingsDialogText());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsDialogHeader())) {
                intent.putExtra("settingsDialogHeader", params.getRequestSettingsDialogHeader());
            }
            if (params.getRequestSettingsDialogTheme() != 0) {
                intent.putExtra("settingsDialogTheme", params.getRequestSettingsDialogTheme());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsPositiveButton())) {
                intent.putExtra("settingsDialogOk", params.getRequestSettingsPositiveButton());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsNegativeButton())) {
                intent.putExtra("settingsDialogCancel", params.getRequestSettingsNegativeButton());
            }
            if (!MRGSStringUtils.isEmpty(params.getRequestSettingsToastMessage())) {
                intent.putExtra("settingsDialogToast", params.getRequestSettingsToastMessage());
            }

            // The same signed credentials as the page URL are sent, without device id, locale or
            // idfa, and they travel as a HashMap extra.
            String projectId = getProjectId();
            String secret = getSecret();
            String user_id = getCurrentUserId();

            String sign = MRGSMyComSupport.getSignature("1", projectId, user_id, secret);
            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("authentication_type", "1");
            postParams.put("project_id", projectId);
            postParams.put("user_id", user_id);
            postParams.put("sign", sign);
            postParams.put("v", "2");

            intent.putExtra("postParams", postParams);

            startActivity(intent);
        }
    }

    private static String jsStringLiteral(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * A keyboard size of 0 tells the page that the keyboard is hidden. Locale.US keeps the digits
     * ASCII.
     */
    public void onHideKeyboard() {
        if(pageLoaded) {
            webView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", 0));
        }
    }

    public void onShowKeyboard(int height) {
        if(pageLoaded) {
            webView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", height));
        }
    }

    // called when keyboard state changed
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            int navigation_height = 0;
            if (resourceId > 0) {
                navigation_height = getResources().getDimensionPixelSize(resourceId);
            }
            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusHeight = 0;
            if (resourceId > 0) {
                statusHeight = getResources().getDimensionPixelSize(resourceId);
            }

            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);

            // The keyboard height is the full display height minus the visible window frame
            // height. For example, 1920 − 1100 = 820 is sent to the page, and any difference of
            // zero or less counts as the keyboard being hidden.
            int usableHeightSansKeyboard = metrics.heightPixels;
            int heightDifference = usableHeightSansKeyboard - r.height();
            if (heightDifference <= 0) {
                onHideKeyboard();
            } else {
                onShowKeyboard(heightDifference);
            }
        }
    };
}
