/*
 * Plain data holder for a coupon claim: transaction id, coupon code, device id and locale text,
 * all set once by the constructor.
 */
package com.brivetia.skanapp;

public class ClaimCoupon {
    public String transaction_id;
    public String coupon; // coupon code
    public String device_id;
    public String locale; // language, as string

    public ClaimCoupon(String transaction_id, String coupon, String device_id, String locale){
        this.transaction_id=transaction_id;
        this.coupon=coupon;
        this.device_id=device_id;
        this.locale=locale;
    }
}
