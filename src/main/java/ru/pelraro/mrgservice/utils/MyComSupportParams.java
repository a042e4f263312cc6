/*
 * Holds a set of strings, two int theme values and one boolean flag, and carries them between
 * Android components as a Parcelable. Callers fill an instance through the setters and read it
 * back through the getters. writeToParcel flattens every field into a Parcel, and CREATOR rebuilds
 * an instance from it through the private constructor. A Parcel stores no field names, so the
 * write sequence and the read sequence must list the same fields in the same order with the same
 * types.
 */
package ru.pelraro.mrgservice.utils;

import android.os.Parcel;
import android.os.Parcelable;

public class MyComSupportParams implements Parcelable {

    /**
     * The Parcelable mechanism finds this factory by reflection, so it must stay public, static
     * and named CREATOR.
     */
    public static final Creator<MyComSupportParams> CREATOR = new Creator<MyComSupportParams>() {
        @Override
        public MyComSupportParams createFromParcel(Parcel source) {
            // Delegates to the private constructor, which consumes the values in the order
            // writeToParcel produced them.
            return new MyComSupportParams(source);
        }

        @Override
        public MyComSupportParams[] newArray(int size) {
            // Returns an array filled with nulls, which the platform uses when unparcelling typed
            // arrays of this class.
            return new MyComSupportParams[size];
        }
    };

    /**
     * These three defaults apply only to instances built with the no-argument constructor; an
     * unparcelled instance takes whatever was written, including null.
     */
    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_BUTTON_DEFAULT = "OK";

    private String secret;

    private String requestRationalDialogText;
    private String requestRationalDialogHeader;

    private String requestSettingsDialogText;
    private String requestSettingsDialogHeader;
    private String requestSettingsPositiveButton;
    private String requestSettingsNegativeButton;
    private String requestSettingsToastMessage;

    /**
     * The getter returns the default until the setter is called, and the setter may replace it
     * with null.
     */
    private String errorMessage = ERROR_MESSAGE_DEFAULT;
    private String errorTitle = ERROR_TITLE_DEFAULT;
    private String errorButton = ERROR_BUTTON_DEFAULT;

    private String category;
    private String text;
    private String extraParam;
    private boolean fullscreen;

    private String requestRationalActivityClassName;
    private String requestSettingClassName;

    /**
     * Both theme ints stay 0 unless set, and that 0 is parcelled like any other value.
     */
    private int requestRationalDialogTheme;
    private int requestSettingsDialogTheme;

    /**
     * Leaves every string null except the three error fields, both ints at 0 and fullscreen false.
     */
    public MyComSupportParams() {
    }

    /**
     * Reads ten strings, then two ints, then six more strings, then one byte, matching
     * writeToParcel. This order differs from the field declarations. A mismatch would shift every
     * later value into the wrong field or read past the data.
     */
    private MyComSupportParams(Parcel in) {
        secret = in.readString();
        requestRationalDialogText = in.readString();
        requestRationalDialogHeader = in.readString();
        requestSettingsDialogText = in.readString();
        requestSettingsDialogHeader = in.readString();
        requestSettingsPositiveButton = in.readString();
        requestSettingsNegativeButton = in.readString();
        requestSettingsToastMessage = in.readString();
        requestRationalActivityClassName = in.readString();
        requestSettingClassName = in.readString();
        requestRationalDialogTheme = in.readInt();
        requestSettingsDialogTheme = in.readInt();
        // Field initializers run before this body, so these reads overwrite the error defaults,
        // and a null that was written comes back as null.
        errorMessage = in.readString();
        errorTitle = in.readString();
        errorButton = in.readString();
        category = in.readString();
        text = in.readString();
        extraParam = in.readString();
        // writeToParcel writes 1 for true and 0 for false, so true gives 1, and 1 == 1 gives true
        // again.
        fullscreen = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(secret);
        dest.writeString(requestRationalDialogText);
        dest.writeString(requestRationalDialogHeader);
        dest.writeString(requestSettingsDialogText);
        dest.writeString(requestSettingsDialogHeader);
        dest.writeString(requestSettingsPositiveButton);
        dest.writeString(requestSettingsNegativeButton);
        dest.writeString(requestSettingsToastMessage);
        dest.writeString(requestRationalActivityClassName);
        dest.writeString(requestSettingClassName);
        dest.writeInt(requestRationalDialogTheme);
        dest.writeInt(requestSettingsDialogTheme);
        dest.writeString(errorMessage);
        dest.writeString(errorTitle);
        dest.writeString(errorButton);
        dest.writeString(category);
        dest.writeString(text);
        dest.writeString(extraParam);
        // A boolean is stored as a single byte because it is written with writeByte here and read
        // back with readByte.
        dest.writeByte((byte) (fullscreen ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcelled data holds no special objects such as file descriptors.
        return 0;
    }

    /**
     * Each setter stores its argument as given, null included, with no checks, so a later
     * writeToParcel sends exactly that value.
     */
    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setRequestRationalDialogText(String requestRationalDialogText) {
        this.requestRationalDialogText = requestRationalDialogText;
    }

    public void setRequestRationalDialogHeader(String requestRationalDialogHeader) {
        this.requestRationalDialogHeader = requestRationalDialogHeader;
    }

    public void setRequestSettingsDialogText(String requestSettingsDialogText) {
        this.requestSettingsDialogText = requestSettingsDialogText;
    }

    public void setRequestSettingsDialogHeader(String requestSettingsDialogHeader) {
        this.requestSettingsDialogHeader = requestSettingsDialogHeader;
    }

    public void setRequestSettingsPositiveButton(String requestSettingsPositiveButton) {
        this.requestSettingsPositiveButton = requestSettingsPositiveButton;
    }

    public void setRequestSettingsNegativeButton(String requestSettingsNegativeButton) {
        this.requestSettingsNegativeButton = requestSettingsNegativeButton;
    }

    public void setRequestSettingsToastMessage(String requestSettingsToastMessage) {
        this.requestSettingsToastMessage = requestSettingsToastMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
    }

    public void setErrorButton(String errorButton) {
        this.errorButton = errorButton;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setExtraParam(String extraParam) {
        this.extraParam = extraParam;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public void setRequestRationalActivityClassName(String requestRationalActivityClassName) {
        this.requestRationalActivityClassName = requestRationalActivityClassName;
    }

    public void setRequestSettingClassName(String requestSettingClassName) {
        this.requestSettingClassName = requestSettingClassName;
    }

    public void setRequestRationalDialogTheme(int requestRationalDialogTheme) {
        this.requestRationalDialogTheme = requestRationalDialogTheme;
    }

    public void setRequestSettingsDialogTheme(int requestSettingsDialogTheme) {
        this.requestSettingsDialogTheme = requestSettingsDialogTheme;
    }

    /**
     * Each getter returns the stored value directly; no default is substituted for a null, so
     * callers must handle null for any field that was never set.
     */
    public String getSecret() {
        return secret;
    }

    public String getRequestRationalDialogText() {
        return requestRationalDialogText;
    }

    public String getRequestRationalDialogHeader() {
        return requestRationalDialogHeader;
    }

    public String getRequestSettingsDialogText() {
        return requestSettingsDialogText;
    }

    public String getRequestSettingsDialogHeader() {
        return requestSettingsDialogHeader;
    }

    public String getRequestSettingsPositiveButton() {
        return requestSettingsPositiveButton;
    }

    public String getRequestSettingsNegativeButton() {
        return requestSettingsNegativeButton;
    }

    public String getRequestSettingsToastMessage() {
        return requestSettingsToastMessage;
    }

    public String getRequestRationalActivityClassName() {
        return requestRationalActivityClassName;
    }

    public String getRequestSettingClassName() {
        return requestSettingClassName;
    }

    public int getRequestRationalDialogTheme() {
        return requestRationalDialogTheme;
    }

    public int getRequestSettingsDialogTheme() {
        return requestSettingsDialogTheme;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public String getErrorButton() {
        return errorButton;
    }

    public String getCategory() {
        return category;
    }

    public String getText() {
        return text;
    }

    public String getExtraParam() {
        return extraParam;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
}
