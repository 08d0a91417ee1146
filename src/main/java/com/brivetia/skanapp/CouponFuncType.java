package com.brivetia.skanapp;

/**
 * Names the coupon functions, with no codes beyond each constant's ordinal.
 */
public enum CouponFuncType {
    AddUser,UpdateUser,GetSummary
}
