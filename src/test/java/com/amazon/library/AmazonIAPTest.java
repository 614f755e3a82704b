/*
 * Tests AmazonIAPModule, which JavaScript sees as "AmazonIAPLibrary", against
 * ShadowPurchasingService, whose catalogue, buyable SKUs and page size each test sets. Before each
 * test the shadow is reset, the app is launched and the module is taken from the catalyst
 * instance. Calls pass a JsPromise so the test can wait for the result. The tests cover a call
 * made before init, product lookup, user data, the purchase of a SKU that isn't buyable, paged
 * purchase history and fulfilment.
 */
package com.amazon.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.rennotra.AppHost;
import com.rennotra.AppHost.JsPromise;
import com.rennotra.shadows.ShadowPurchasingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {

    private AmazonIAPModule store;

    @Before
    public void startApp() {
        // Reset before launching, so catalogue entries, purchases and fulfilments from an earlier
        // test can't leak into this one.
        ShadowPurchasingService.reset();
        store = (AmazonIAPModule) AppHost.reactContext(AppHost.launch(new Intent(Intent.ACTION_MAIN)).get())
                .getCatalystInstance().getNativeModule("AmazonIAPLibrary");
    }

    /**
     * Waits for the promise, fails the test if it was rejected, and returns the resolved value.
     */
    private Object call(java.util.function.Consumer<com.facebook.react.bridge.Promise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise.promise);
        Object value = promise.await();
        assertNull(promise.error);
        return value;
    }

    /**
     * Expects a rejection whose code is the module name. Returns its userInfo map, which carries
     * the store's own code and message.
     */
    private ReadableMap reason(java.util.function.Consumer<com.facebook.react.bridge.Promise> method) {
        JsPromise promise = new JsPromise();
        method.accept(promise.promise);
        promise.await();
        assertEquals("AmazonIAPLibrary", promise.error.get("code"));
        return (ReadableMap) promise.error.get("userInfo");
    }

    @Test
    public void productsUserAndUnpaidPurchase() {
        // Before init, getUserData rejects with "Not initialized".
        JsPromise early = new JsPromise();
        store.getUserData(early.promise);
        assertEquals("Not initialized", early.rejection());

        call(store::init);
        ShadowPurchasingService.addToCatalogue(new ProductBuilder().setSku("monthly").setProductType(ProductType.SUBSCRIPTION)
                .setTitle("Monthly").setDescription("Every edition").setPrice("$4.99").setSmallIconUrl("icon.png").build());
        // An unknown SKU gives an empty array rather than a rejection. Asking for "monthly" and
        // "yearly" returns only the one in the catalogue.
        ReadableArray none = (ReadableArray) call(p -> store.getProducts(JavaOnlyArray.of("yearly"), p));
        assertEquals(0, none.size());
        ReadableArray products = (ReadableArray) call(p -> store.getProducts(JavaOnlyArray.of("monthly", "yearly"), p));
        assertEquals(1, products.size());
        assertEquals("$4.99", products.getMap(0).getString("price"));
        assertEquals("SUBSCRIPTION", products.getMap(0).getString("type"));

        ReadableMap user = (ReadableMap) call(store::getUserData);
        assertEquals("local-user", user.getString("userId"));

        // "monthly" is in the catalogue but was never made buyable, so the purchase is rejected
        // with the code FAILED.
        ReadableMap unpaid = reason(p -> store.purchaseProduct("monthly", p));
        assertEquals("FAILED", unpaid.getString("code"));
        assertEquals("Purchases failed", unpaid.getString("message"));
    }

    @Test
    public void purchasesHistoryAndFulfillment() {
        call(store::init);
        ShadowPurchasingService.makeBuyable("issue-1");
        ShadowPurchasingService.makeBuyable("issue-2");
        ReadableMap receipt = (ReadableMap) call(p -> store.purchaseProduct("issue-1", p));
        assertEquals("issue-1", receipt.getString("sku"));
        assertEquals("local-user", receipt.getString("userId"));
        call(p -> store.purchaseProduct("issue-2", p));

        // With a page size of 1, two purchases span two pages. The history still holds both, with
        // "issue-2" at index 1.
        ShadowPurchasingService.setPageSize(1);
        ReadableArray history = (ReadableArray) call(store::getPurchaseHistory);
        assertEquals(2, history.size());
        assertEquals("issue-2", history.getMap(1).getString("sku"));
        // Once the history has been read, the products update returns no entries.
        assertEquals(0, ((ReadableArray) call(store::getProductsUpdate)).size());

        // Finishing with true records FULFILLED for that SKU in the shadow.
        call(p -> store.finishTransaction("issue-1", true, p));
        assertEquals(FulfillmentResult.FULFILLED, ShadowPurchasingService.getFulfillment("issue-1"));
    }
}
