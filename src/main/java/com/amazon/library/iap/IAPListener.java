/*
 * Callbacks that Manager uses to report the outcome of each Amazon IAP request. There is one
 * success and one failure method per request kind, and each carries the request ID as a string.
 */
package com.amazon.library.iap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.List;
import java.util.Map;

public interface IAPListener {

    void onPurchaseSuccess(String requestId, Receipt receipt, UserData userData);

    /**
     * Manager also sends FAILED here when a successful purchase's receipt is cancelled or can't be
     * processed, and ALREADY_PURCHASED for repeat purchases.
     */
    void onPurchaseFailed(String requestId, PurchaseResponse.RequestStatus status);

    /**
     * receipts holds every page gathered for one update sequence, reported under the first page's
     * request ID.
     */
    void onPurchaseUpdateSuccess(String requestId, List<Receipt> receipts, UserData userData);

    void onPurchaseUpdateRequestFailed(String requestId, PurchaseUpdatesResponse.RequestStatus status);

    void onProductsDataRequestSuccess(String requestId, Map<String, Product> productMap);

    void onProductsDataRequestFailed(String requestId, ProductDataResponse.RequestStatus status);

    void onUserRequestSuccess(String requestId, UserData userData);

    void onUserRequestFailed(String requestId, UserDataResponse.RequestStatus status);
}
