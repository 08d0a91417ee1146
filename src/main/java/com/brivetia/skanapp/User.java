/*
 * Carries a partner's account data to and from the service. The field names keep the JSON keys'
 * snake_case, which Gson matches to fields by name by default. The constructor fills the profile
 * fields, and setPwd sets the password separately. The counts and amounts have no setters, so they
 * get values only from a parsed reply.
 */
package com.brivetia.skanapp;

import java.math.BigDecimal;

/**
 * A partner of the partner programme as the partner service's /api/v1/user/* calls send and
 * answer it (JSON through Gson).
 */
public class User
{
    private Long id;
    private String name;
    private String email;
    private String pwd;
    private String country;
    private String country_code;
    private int min_balance;
    private String coupon;
    private int status_id;
    private String message;
    private int total_count;
    /**
     * The constructor leaves all three amounts null, so the amount getters return null on a User
     * built here rather than parsed.
     */
    private BigDecimal total_amount;
    private int paid_count;
    private BigDecimal paid_amount;
    private int unpaid_count;
    private BigDecimal unpaid_amount;

    public User(Long id, String name, String email, String country, String countryCode, int minBalance,
                String coupon, int statusId, String message)
    {
        this.id = id;
        this.name = name;
        this.email = email;
        this.country = country;
        this.country_code = countryCode;
        this.min_balance = minBalance;
        this.coupon = coupon;
        this.status_id = statusId;
        this.message = message;
    }

    public void setPwd(String pwd) { this.pwd = pwd; }
    public String getEmail() { return email; }
    public String getCoupon() { return coupon; }
    public int getStatus_id() { return status_id; }
    public String getCountry_code() { return country_code; }
    public int getMin_balance() { return min_balance; }
    public String getMessage() { return message; }
    public int getTotalCount() { return total_count; }
    public BigDecimal getTotalAmount() { return total_amount; }
    public int getPaidCount() { return paid_count; }
    public BigDecimal getPaidAmount() { return paid_amount; }
    public int getUnpaidCount() { return unpaid_count; }
    public BigDecimal getUnpaidAmount() { return unpaid_amount; }
}
