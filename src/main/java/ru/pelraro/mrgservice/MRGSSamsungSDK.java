package ru.pelraro.mrgservice;

/**
 * Samsung's store SDK: its params come from the sub-bundle named getSdkName() of the service's
 * sdkParams: "enabled" ("true" starts the Samsung store when it is the billing) and "operationMode"
 * ("test", anything else is production).
 */
public class MRGSSamsungSDK {
    private boolean enabled;
    private String operationMode = "production";

    public String getSdkName() {
        return "MRGSSamsungSDK";
    }

    public void setParam(String key, String value) {
        if ("enabled".equals(key)) {
            enabled = Boolean.parseBoolean(value);
        } else if ("operationMode".equals(key) && value != null) {
            operationMode = value;
        }
    }

    public boolean isEnable() {
        return enabled;
    }

    /** Never null. */
    public String getOperationMode() {
        return operationMode;
    }
}
