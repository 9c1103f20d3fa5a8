/*
 * Holds the practice (client) the app belongs to, with fields that match the columns
 * UpdateDB.updateClient writes from the server's ClientInfo. The constructor stores each argument,
 * and getters return them unchanged.
 */
package com.brineto.dental.items;

/**
 * The practice (client) the app belongs to.
 */
public class ClientItem {
	/**
	 * These four are public and writable, unlike the private fields below. quickPay and payPlan
	 * have no getters, so callers read them directly.
	 */
	public int clientID;
	public String name;
	public int quickPay;
	public int payPlan;
	private String companyName;
	private String displayName;
	private String address;
	private String city;
	private String state;
	private String zip;
	private String website;
	private String hours;
	private String supportPhone;
	private String supportEmail;
	private String appointmentEmail;
	/**
	 * UpdateDB.updateClient stores 1 when ClientInfo has no TypeID.
	 */
	private int typeID;
	/**
	 * "" means the practice has no home image. MainActivity.getHomeImage looks for a file named
	 * "home" or starting with "home.".
	 */
	private String homeExt;

	/**
	 * The parameter order is not the field order: quickPay and payPlan come after typeID here,
	 * though they are declared near the top.
	 */
	public ClientItem(int clientID, String name, String companyName, String displayName, String address,
			String city, String state, String zip, String website, String hours, String supportPhone,
			String supportEmail, String appointmentEmail, int typeID, int quickPay, int payPlan,
			String homeExt) {
		this.clientID = clientID;
		this.name = name;
		this.companyName = companyName;
		this.displayName = displayName;
		this.address = address;
		this.city = city;
		this.state = state;
		this.zip = zip;
		this.website = website;
		this.hours = hours;
		this.supportPhone = supportPhone;
		this.supportEmail = supportEmail;
		this.appointmentEmail = appointmentEmail;
		this.typeID = typeID;
		this.quickPay = quickPay;
		this.payPlan = payPlan;
		this.homeExt = homeExt;
	}

	public int getClientID() { return clientID; }
	public String getName() { return name; }
	public String getCompanyName() { return companyName; }
	public String getDisplayName() { return displayName; }
	public String getAddress() { return address; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getZip() { return zip; }
	public String getWebsite() { return website; }
	public String getHours() { return hours; }
	public String getSupportPhone() { return supportPhone; }
	public String getSupportEmail() { return supportEmail; }
	public String getAppointmentEmail() { return appointmentEmail; }
	public int getTypeID() { return typeID; }
	public String getHomeExt() { return homeExt; }
}
