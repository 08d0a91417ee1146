package com.brivetia.skanapp;

/**
 * Names the coupon service calls, with no codes beyond each constant's ordinal.
 */
public enum CouponServiceType {
    Register,Redeem,Refresh
}
