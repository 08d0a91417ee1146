/*
 * Plain data holder for one record: text fields, counts, money amounts as BigDecimal, a creation
 * Timestamp, and a boxed id and sequence. Each field has a getter and setter pair that stores or
 * returns the value with no checks or conversion. There are two constructors. The empty one leaves
 * every field at its Java default, and the full one fills only the identity, contact, label,
 * status, notes, sequence and password fields.
 */
package com.brivetia.skanapp;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ScanRecord {
	private String title;
	private String subtitle;
	private String location;
	private String user;
	private String email;
	private String password;
	private String path;
	private String notes;
	private String label;
	private String host;
	/**
	 * Boxed, so it is null on a record built with the empty constructor until setSequence is
	 * called. Unboxing that null value throws.
	 */
	private Integer sequence;
	private Timestamp createdAt;
	/**
	 * Also boxed: getRecordId returns null until it is set, except after the full constructor.
	 */
	private Long recordId;
	private int copies;
	private int sides;
	private int status;
	private int quality;
	/**
	 * The three money fields start null, not zero, in both constructors, so callers must set them
	 * before doing arithmetic.
	 */
	private BigDecimal discount;
	private BigDecimal tax;
	private BigDecimal amount;
	
	/**
	 * Plain int constants kept alongside the record. No code in this class compares any field
	 * against them.
	 */
	public static final int TYPE_ONE = 1;
	public static final int TYPE_TWO = 2;
	public static final int TYPE_THREE = 3;
	
	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public BigDecimal getTax() {
		return tax;
	}

	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	/**
	 * Object fields stay null and int fields stay 0, so getStatus, getCopies and getSides return 0
	 * until set.
	 */
	public ScanRecord() {}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public int getCopies() {
		return copies;
	}

	public void setCopies(int copies) {
		this.copies = copies;
	}

	public int getSides() {
		return sides;
	}

	public void setSides(int sides) {
		this.sides = sides;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * recordId and sequence arrive as primitives and are boxed into the Long and Integer fields,
	 * so they are never null here. Title, subtitle, location, path, the amounts and createdAt are
	 * not touched.
	 */
	public ScanRecord(long recordId, 
			String host,
			String user,
			String email,
			String label,
			int status,
			String notes,
			int sequence,
			String password) {
		this.recordId = recordId;
		this.host = host;
		this.user = user;
		this.email = email;
		this.label = label;
		this.status = status;
		this.notes = notes;
		this.sequence = sequence;
		this.password= password;
	}

	public Long getRecordId() {
		return recordId;
	}

	public void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Timestamp getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Timestamp createdAt) {
		this.createdAt = createdAt;
	}
}
