package com.sollenex.webinterface.callbacks;

/**
 * An interface that holds a callback for the success and error event.
 */
public interface PaymentResultListener {

    /**
     * The payment is successful
     *
     * @param paymentId a unique reference of a payment.
     */
    void onPaymentSuccess(String status,String paymentId);

    /**
     * The payment is unsuccessful.
     *
     * @param error_msg a string containing the error message
     * @param status_code a error code string
     */
    void onPaymentError(String status_code,String error_msg);
}
