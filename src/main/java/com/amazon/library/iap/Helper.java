/*
 * Turns Amazon IAP products and receipts into React Native maps for the JS side. A null input
 * yields an empty map, and optional fields are left out rather than set to null.
 */
package com.amazon.library.iap;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class Helper {

    public static WritableMap productToMap(Product product) {
        WritableMap result = Arguments.createMap();

        if (product != null) {
            result.putString("sku", product.getSku());
            result.putString("price", product.getPrice());
            result.putString("title", product.getTitle());

            // type holds the enum constant's name and is omitted when the product type is null.
            if (null != product.getProductType()) {
                result.putString("type", product.getProductType().name());
            }

            result.putString("description", product.getDescription());
        }

        return result;
    }

    public static WritableMap receiptToMap(Receipt receipt, UserData userData) {
        WritableMap result = Arguments.createMap();

        if (receipt != null) {
            result.putString("receiptId", receipt.getReceiptId());
            result.putString("sku", receipt.getSku());

            if (null != receipt.getProductType()) {
                result.putString("type", receipt.getProductType().name());
            }

            // Dates become epoch milliseconds stored as doubles, since WritableMap offers no long
            // setter; a date 1500 ms after the epoch becomes 1500.0.
            if (null != receipt.getPurchaseDate())
                result.putDouble("purchaseData", receipt.getPurchaseDate().getTime());
            if (null != receipt.getCancelDate())
                result.putDouble("cancelData", receipt.getCancelDate().getTime());

            // User fields are added only when both the receipt and userData are present.
            if (userData != null) {
                result.putString("userId", userData.getUserId());
                result.putString("marketplace", userData.getMarketplace());
            }
        }

        return result;
    }
}
