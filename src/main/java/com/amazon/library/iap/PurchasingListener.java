/*
 * Receives responses from the Amazon IAP SDK and forwards each to Manager by its request status.
 * Each of the four callbacks sends SUCCESSFUL to the matching success handler and sends FAILED or
 * NOT_SUPPORTED, with the status, to the failure handler. Purchases also treat INVALID_SKU as a
 * failure and send ALREADY_PURCHASED to its own handler.
 */
package com.amazon.library.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Purchasing listener for Amazon store
 */
public class PurchasingListener implements com.amazon.device.iap.PurchasingListener {

    /**
     * All responses go to this one Manager, whose purchase-update state is shared across them.
     */
    private final Manager iapManager;

    public PurchasingListener(Manager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        final UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                iapManager.handleUserDataSuccess(response);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                iapManager.handleUserDataFailed(response, status);
                break;
            // Any other status falls to default and produces no listener callback at all.
            default:
                break;
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                iapManager.handleProductDataSuccess(productDataResponse);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                iapManager.handleProductDataFailed(productDataResponse, status);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
        final PurchaseUpdatesResponse.RequestStatus status = purchaseUpdatesResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // May trigger a request for another page, whose response comes back through this
                // same method.
                iapManager.handlePurchaseUpdateSuccess(purchaseUpdatesResponse);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                iapManager.handlePurchaseUpdateFailed(purchaseUpdatesResponse, status);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                iapManager.handlePurchaseSuccess(purchaseResponse);
                break;
            case FAILED:
            case INVALID_SKU:
            case NOT_SUPPORTED:
                // The actual status is passed on, so callers can tell an invalid SKU from a failed
                // or unsupported request.
                iapManager.handlePurchaseFailed(purchaseResponse, status);
                break;
            case ALREADY_PURCHASED:
                // Reported to the listener as a failure that carries ALREADY_PURCHASED.
                iapManager.handleAlreadyPurchase(purchaseResponse);
                break;
            default:
                break;
        }
    }
}
