package fi.selbenix.maggio.library.entitlements;

/** Where the in-app purchases that IAP verify checks are kept. */
public interface PurchasedProductsGateway {
    InAppPurchaseDescriptions getPurchasedProducts();

    void setPurchasedProducts(InAppPurchaseDescriptions descriptions);
}
