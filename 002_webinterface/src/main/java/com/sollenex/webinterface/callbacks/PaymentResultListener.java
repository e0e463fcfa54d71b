package com.sollenex.webinterface.callbacks;

/**
 * Receives the outcome of a checkout started with
 * {@code Checkout.open}.
 */
public interface PaymentResultListener {

    /**
     * Called when the payment has succeeded.
     *
     * @param paymentId Id of the payment
     */
    void onPaymentSuccess(String paymentId);

    /**
     * Called when the payment has failed or was canceled.
     *
     * @param code        Error code
     * @param description Error description
     */
    void onPaymentError(String code, String description);
}
