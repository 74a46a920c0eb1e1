// Stand-in for the Amazon In-App Purchasing SDK type com.amazon.device.iap.model.ProductType
// (the SDK is not available here). Only the members the app uses.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    SUBSCRIPTION
}
