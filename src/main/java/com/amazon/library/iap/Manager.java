/*
 * Turns raw Amazon IAP responses into IAPListener callbacks. PurchasingListener calls the
 * package-private handle methods. Successful purchases are first checked for cancellation, and
 * purchase updates that arrive in pages are gathered into one list and reported once.
 * receiptsUpdate and requestUpdateId hold that gathering state between calls and are shared by all
 * update responses.
 */
package com.amazon.library.iap;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.List;

public class Manager {

    private String requestUpdateId;
    private List<Receipt> receiptsUpdate;
    private IAPListener listener;

    public Manager(IAPListener listener) {
        this.listener = listener;
        this.receiptsUpdate = new ArrayList<>();
        this.requestUpdateId = null;
    }

    /**
     * Every listed product type goes to handlePurchase. A null receipt or type throws
     * NullPointerException here, which handlePurchaseSuccess also catches.
     */
    void handleReceipt(Receipt receipt, UserData userData) throws Exception {
        switch (receipt.getProductType()) {
            case SUBSCRIPTION:
                handlePurchase(receipt, userData);
                break;
            case ENTITLED:
                handlePurchase(receipt, userData);
                break;
            case CONSUMABLE:
                handlePurchase(receipt, userData);
                break;
        }
    }

    private void handlePurchase(Receipt receipt, UserData userData) throws Exception {

        // A cancelled receipt is the only case rejected here; the thrown exception becomes a
        // FAILED purchase callback.
        if (receipt.isCanceled()) {
            throw new Exception("Receipt cancelled");
        }
    }

    /************ EVENTS HANDLING **************/

    void handlePurchaseSuccess(PurchaseResponse response) {
        String requestId = response.getRequestId().toString();
        Receipt receipt = response.getReceipt();

        try {
            this.handleReceipt(receipt, response.getUserData());
            listener.onPurchaseSuccess(requestId, receipt, response.getUserData());
        } catch (Exception e) {
            // Any exception, including one thrown by the listener's success callback, is reported
            // as FAILED.
            listener.onPurchaseFailed(requestId, PurchaseResponse.RequestStatus.FAILED);
        }
    }

    void handlePurchaseFailed(PurchaseResponse response, PurchaseResponse.RequestStatus status) {
        String requestId = response.getRequestId().toString();
        listener.onPurchaseFailed(requestId, status);
    }

    void handleAlreadyPurchase(PurchaseResponse response) {
        String requestId = response.getRequestId().toString();
        listener.onPurchaseFailed(requestId, PurchaseResponse.RequestStatus.ALREADY_PURCHASED);
    }

    void handlePurchaseUpdateSuccess(PurchaseUpdatesResponse response) {
        if (this.receiptsUpdate == null) this.receiptsUpdate = new ArrayList<>();
        // Only the first page sets the ID, so the final callback reports the ID of the request
        // that started the sequence.
        if (this.requestUpdateId == null) this.requestUpdateId = response.getRequestId().toString();

        this.receiptsUpdate.addAll(response.getReceipts());

        if (response.hasMore()) {
            // Asks the SDK for the next page, whose response re-enters this method through
            // PurchasingListener. Example: pages of 3 and then 2 receipts give one callback with 5
            // receipts and the first page's ID.
            PurchasingService.getPurchaseUpdates(false);
        } else {
            // The listener gets the shared list itself, and the reset below clears it once the
            // call returns, so receipts kept beyond the callback must be copied.
            listener.onPurchaseUpdateSuccess(this.requestUpdateId, this.receiptsUpdate, response.getUserData());
            this.resetUpdateReceiptsList();
        }
    }

    void handlePurchaseUpdateFailed(PurchaseUpdatesResponse response, PurchaseUpdatesResponse.RequestStatus status) {
        // Receipts gathered so far and the saved ID are left in place here.
        listener.onPurchaseUpdateRequestFailed(response.getRequestId().toString(), status);
    }

    void handleProductDataSuccess(ProductDataResponse response) {
        listener.onProductsDataRequestSuccess(response.getRequestId().toString(), response.getProductData());
    }

    void handleProductDataFailed(ProductDataResponse response, ProductDataResponse.RequestStatus status) {
        listener.onProductsDataRequestFailed(response.getRequestId().toString(), status);
    }

    void handleUserDataSuccess(UserDataResponse response) {
        listener.onUserRequestSuccess(response.getRequestId().toString(), response.getUserData());
    }

    void handleUserDataFailed(UserDataResponse response, UserDataResponse.RequestStatus status) {
        listener.onUserRequestFailed(response.getRequestId().toString(), status);
    }

    /************ HELPER **************/

    public void resetUpdateReceiptsList() {
        // Clears the list in place and drops the ID, so the next update response starts a new
        // sequence.
        if (receiptsUpdate != null) {
            receiptsUpdate.clear();
        }

        requestUpdateId = null;
    }
}
