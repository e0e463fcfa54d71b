/*
 * Holds one listener in a static field so that open() can hand it to the activity it starts.
 * setInstance replaces any earlier listener, and getInstance returns null until the first set.
 */
package com.sollenex.webinterface.singalton;

import com.sollenex.webinterface.callbacks.PaymentResultListener;

public class PaymentResultListenerInstance {
    
    private PaymentResultListenerInstance() {
        
    }
    
    private static PaymentResultListener paymentResultListener = null;
    
    public static PaymentResultListener getInstance() {
        return paymentResultListener;
    }
    
    public static void setInstance(PaymentResultListener paymentResultListener) {
        PaymentResultListenerInstance.paymentResultListener = paymentResultListener;
    }
}
