/*
 * Mutable holder of billing fields passed between the payment screens. Every String starts as ""
 * and each int as 0, so a field nobody has set reads as empty rather than null.
 */
package com.brineto.dental.items;

import java.io.Serializable;

/**
 * The billing details carried between the payment screens and kept in BillingDB.
 */
public class BillingItem implements Serializable {
	/**
	 * A fixed id keeps the serialized form from taking its id from the field list.
	 */
	private static final long serialVersionUID = 1L;

	public String amount = "";
	public String lastAmount = "";
	public String lastComments = "";
	public String comments = "";
	public String quickNotes = "";
	public String planNotes = "";
	public String firstName = "";
	public String lastName = "";
	public String address = "";
	public String zip = "";
	public String email = "";
	public String phone = "";
	public String billingKey = "";
	public String paymentType = "";
	public String cards = "";
	public String cardNumber = "";
	public String cardExp = "";
	public String cardCode = "";
	public int pin = 0;
	public String status = "";
	public String startDate = "";
	public String endDate = "";
	public String payments = "";
	public int numberOfPayments = 0;

	/**
	 * Callers fill the public fields directly after construction.
	 */
	public BillingItem() {
	}
}
