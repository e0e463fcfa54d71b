/*
 * Error texts the bridge reports to onPaymentError for incomplete or invalid page messages.
 */
package com.sollenex.webinterface.utills;

public class Errors {
    public static final String DEFAULT_ERROR_MSG = "An error has been occurred";
    public static String RETURN_URL_NOT_FOUND = "Return URL not found";
    public static final String INVALID_UPI_URI = "Not a UPI uri";
}
