package com.samsung.android.sdk.iap.lib.listener;

import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;

import java.util.ArrayList;

/** Stand-in for Samsung's in-app purchase library: hears how consuming purchases ended. */
public interface OnConsumePurchasedItemsListener {
    void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumedItems);
}
