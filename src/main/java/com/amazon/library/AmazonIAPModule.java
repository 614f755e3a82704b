/*
 * Bridges JavaScript calls to the Amazon in-app purchasing service. The query and purchase methods
 * start an asynchronous PurchasingService request and park the caller's promise in waitingPromises
 * under the request id's string. Results come back through the IAPListener callbacks, and this
 * module hands itself to Manager as that listener. Each callback removes the matching promise and
 * resolves it with maps built by Helper, or rejects it with a status code. init must succeed
 * first; until then every other bridge method rejects with "Not initialized".
 */
package com.amazon.library;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.amazon.library.iap.Helper;
import com.amazon.library.iap.IAPListener;
import com.amazon.library.iap.Manager;
import com.amazon.library.iap.PurchasingListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AmazonIAPModule extends ReactContextBaseJavaModule implements IAPListener {
    private final ReactApplicationContext reactContext;
    private final Manager manager;
    /**
     * Set only after listener registration succeeds, and never cleared.
     */
    private boolean initialized = false;
    /**
     * Keyed by RequestId.toString(). A callback whose id is absent, because it was already settled
     * or never stored, is ignored.
     */
    private HashMap<String, Promise> waitingPromises;

    AmazonIAPModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        waitingPromises = new HashMap<>();
        manager = new Manager(this);
    }

    @ReactMethod
    public void init(Promise promise) {
        try {
            PurchasingListener purchasingListener = new PurchasingListener(manager);
            // Registration has to come before any PurchasingService request, which is why the
            // other bridge methods check initialized.
            PurchasingService.registerListener(reactContext, purchasingListener);
            this.initialized = true;
            promise.resolve(Arguments.createMap());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getProducts(ReadableArray skus, Promise promise) {
        if (!initialized) {
            promise.reject(getName(), "Not initialized");
            return;
        }
        Set<String> productSkus = new HashSet<>();
        // A null array rejects with "No skus". An empty array still sends a request, with an empty
        // set.
        if (skus != null) {
            for (int i = 0; i < skus.size(); i++) productSkus.add(skus.getString(i));
            final RequestId requestId = PurchasingService.getProductData(productSkus);
            // Stays pending until onProductsDataRequestSuccess or onProductsDataRequestFailed
            // arrives with this id.
            waitingPromises.put(requestId.toString(), promise);
        }
        else promise.reject(getName(), "No skus");
    }

    @ReactMethod
    public void getUserData(Promise promise) {
        if (!initialized) {
            promise.reject(getName(), "Not initialized");
            return;
        }

        final RequestId requestId = PurchasingService.getUserData();
        waitingPromises.put(requestId.toString(), promise);
    }

    @ReactMethod
    public void getProductsUpdate(Promise promise) {
        if (!initialized) {
            promise.reject(getName(), "Not initialized");
            return;
        }

        // Manager's update receipt list is reset before every update request. Here false asks only
        // for changes since the last sync, while getPurchaseHistory passes true to fetch the full
        // history.
        manager.resetUpdateReceiptsList();
        final RequestId requestId = PurchasingService.getPurchaseUpdates(false);
        waitingPromises.put(requestId.toString(), promise);
    }

    @ReactMethod
    public void getPurchaseHistory(Promise promise) {
        if (!initialized) {
            promise.reject(getName(), "Not initialized");
            return;
        }

        manager.resetUpdateReceiptsList();
        final RequestId requestId = PurchasingService.getPurchaseUpdates(true);
        waitingPromises.put(requestId.toString(), promise);
    }

    @ReactMethod
    public void purchaseProduct(String sku, Promise promise) {
        if (!initialized) {
            promise.reject(getName(), "Not initialized");
            return;
        }

        if (sku != null) {
            // Settled later by onPurchaseSuccess or onPurchaseFailed. The null-sku branch below
            // rejects with a plain Exception rather than the module-name code.
            final RequestId requestId = PurchasingService.purchase(sku);
            waitingPromises.put(requestId.toString(), promise);
        }
        else {
            promise.reject(new Exception("No sku"));
        }
    }

    @ReactMethod
    public void finishTransaction(String sku, boolean developerFulfilled, Promise promise) {
        if (!initialized) {
            promise.reject(getName(), "Not initialized");
            return;
        }

        // Fulfillment is reported without a request id, so nothing is parked. The promise resolves
        // right away, without waiting for any acknowledgement from the service.
        if (developerFulfilled) PurchasingService.notifyFulfillment(sku, FulfillmentResult.FULFILLED);
        else PurchasingService.notifyFulfillment(sku, FulfillmentResult.UNAVAILABLE);

        promise.resolve(Arguments.createMap());
    }

    /**
     * Removes as it returns, so each request settles at most once; a second callback with the same
     * id gets null.
     */
    private Promise unlockPromise(String requestId) {
        if (waitingPromises.containsKey(requestId)) return waitingPromises.remove(requestId);
        else return null;
    }

    @Override
    public void onPurchaseSuccess(String requestId, Receipt receipt, UserData userData) {
        Promise promise;
        if ((promise = unlockPromise(requestId)) != null) promise.resolve(Helper.receiptToMap(receipt, userData));
    }

    @Override
    public void onPurchaseUpdateSuccess(String requestId, List<Receipt> receipts, UserData userData) {
        Promise promise;
        if ((promise = unlockPromise(requestId)) != null) {
            WritableArray productMaps = Arguments.createArray();
            // Builds one map per receipt, each paired with the same userData. An empty list
            // resolves with an empty array.
            for (Receipt receipt : receipts) productMaps.pushMap(Helper.receiptToMap(receipt, userData));
            promise.resolve(productMaps);
        }
    }

    @Override
    public void onProductsDataRequestSuccess(String requestId, Map<String, Product> products) {
        Promise promise;
        if ((promise = unlockPromise(requestId)) != null) {
            WritableArray productMaps = Arguments.createArray();
            // Array order follows the map's key iteration, not the order of the requested skus.
            for (String sku : products.keySet()) productMaps.pushMap(Helper.productToMap(products.get(sku)));
            promise.resolve(productMaps);
        }
    }


    @Override
    public void onPurchaseFailed(String requestId, PurchaseResponse.RequestStatus status) {
        // The status enum's name becomes the "code" field. reject does nothing when no promise is
        // waiting.
        reject(unlockPromise(requestId), status.name(), "Purchases failed");
    }

    @Override
    public void onPurchaseUpdateRequestFailed(String requestId, PurchaseUpdatesResponse.RequestStatus status) {
        reject(unlockPromise(requestId), status.name(), "Purchases update request failed");
    }

    @Override
    public void onProductsDataRequestFailed(String requestId, ProductDataResponse.RequestStatus status) {
        reject(unlockPromise(requestId), status.name(), "Product data request failed");
    }

    @Override
    public void onUserRequestSuccess(String requestId, UserData userData) {
        Promise promise;
        if ((promise = unlockPromise(requestId)) != null) {
            WritableMap userMap = Arguments.createMap();
            userMap.putString("userId", userData.getUserId());
            userMap.putString("marketplace", userData.getMarketplace());
            promise.resolve(userMap);
        }
    }

    @Override
    public void onUserRequestFailed(String requestId, UserDataResponse.RequestStatus requestStatus) {
        reject(unlockPromise(requestId), requestStatus.name(), "No user found on this device");
    }

    /**
     * Rejects with the module name as the code, and passes a map holding the status code and
     * reason as extra data.
     */
    private void reject(Promise promise, String code, String reason) {
        if (promise != null) {
            WritableMap params = Arguments.createMap();
            params.putString("code", code);
            params.putString("message", reason);
            promise.reject(getName(), params);
        }
    }

    @Override
    public String getName() {
        return "AmazonIAPLibrary";
    }
}
