/*
 * Robolectric shadow standing in for the Amazon Appstore, the billing service behind the SDK's
 * PurchasingService. It answers unpaid: a local user; every sku unavailable and every purchase
 * FAILED, unless a test's own call has put the product in the catalogue or made the sku buyable.
 * Each answer reaches the registered listener later, on the main looper.
 */
package com.rennotra.shadows;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps everything in static state that lasts until reset is called: purchase records a receipt
 * for each buyable sku, getPurchaseUpdates hands those receipts back in pages from a shared
 * cursor, and notifyFulfillment only records the result that getFulfillment reads.
 */
@Implements(value = PurchasingService.class, isInAndroidSdk = false)
public class ShadowPurchasingService {

    private static final UserData USER = new UserDataBuilder().setUserId("local-user").setMarketplace("US").build();

    private static PurchasingListener listener;
    private static final Map<String, Product> catalogue = new HashMap<>();
    private static final Set<String> buyable = new HashSet<>();
    private static final List<Receipt> receipts = new ArrayList<>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
    private static int pageSize = Integer.MAX_VALUE;
    private static int synced = 0;

    public static void reset() {
        listener = null;
        catalogue.clear();
        buyable.clear();
        receipts.clear();
        fulfillments.clear();
        pageSize = Integer.MAX_VALUE;
        synced = 0;
    }

    /** A test's own call: the product is offered from now on. */
    public static void addToCatalogue(Product product) {
        catalogue.put(product.getSku(), product);
    }

    /** A test's own call: purchases of this sku succeed from now on. */
    public static void makeBuyable(String sku) {
        buyable.add(sku);
    }

    /** A test's own call: purchase updates come in pages of this many receipts. */
    public static void setPageSize(int size) {
        pageSize = size;
    }

    public static FulfillmentResult getFulfillment(String sku) {
        return fulfillments.get(sku);
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        // The context argument is ignored and only the listener is kept.
        listener = purchasingListener;
    }

    @Implementation
    public static RequestId getUserData() {
        RequestId requestId = new RequestId();
        UserDataResponse response = new UserDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(USER).build();
        answer(() -> listener.onUserDataResponse(response));
        return requestId;
    }

    @Implementation
    public static RequestId getProductData(Set<String> skus) {
        RequestId requestId = new RequestId();
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (catalogue.containsKey(sku)) {
                products.put(sku, catalogue.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        ProductDataResponse response = new ProductDataResponseBuilder().setRequestId(requestId)
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(products).setUnavailableSkus(unavailable).build();
        answer(() -> listener.onProductDataResponse(response));
        return requestId;
    }

    @Implementation
    public static RequestId purchase(String sku) {
        RequestId requestId = new RequestId();
        PurchaseResponseBuilder builder = new PurchaseResponseBuilder().setRequestId(requestId).setUserData(USER);
        if (buyable.contains(sku)) {
            Product product = catalogue.get(sku);
            Receipt receipt = new ReceiptBuilder().setReceiptId(UUID.randomUUID().toString()).setSku(sku)
                    .setProductType(product != null ? product.getProductType() : ProductType.ENTITLED)
                    .setPurchaseDate(new Date()).build();
            receipts.add(receipt);
            builder.setRequestStatus(PurchaseResponse.RequestStatus.SUCCESSFUL).setReceipt(receipt);
        } else {
            builder.setRequestStatus(PurchaseResponse.RequestStatus.FAILED);
        }
        PurchaseResponse response = builder.build();
        answer(() -> listener.onPurchaseResponse(response));
        return requestId;
    }

    /** reset asks for every receipt from the first; otherwise those not yet handed over. */
    @Implementation
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId requestId = new RequestId();
        int from = reset ? 0 : synced;
        synced = Math.min(receipts.size(), from + Math.min(pageSize, receipts.size()));
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponseBuilder().setRequestId(requestId)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setUserData(USER)
                .setReceipts(new ArrayList<>(receipts.subList(from, synced)))
                .setHasMore(synced < receipts.size()).build();
        answer(() -> listener.onPurchaseUpdatesResponse(response));
        return requestId;
    }

    @Implementation
    public static void notifyFulfillment(String sku, FulfillmentResult result) {
        // The SDK reports fulfilment to the Appstore, but here the result is only stored for
        // getFulfillment to read, and a repeated sku overwrites the earlier result.
        fulfillments.put(sku, result);
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
