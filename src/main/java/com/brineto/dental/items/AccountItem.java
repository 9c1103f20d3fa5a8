/*
 * Holds one account, the main user or a family member, as AccountDB returns it;
 * MainActivity.refreshAccount keeps one in myAccount. The constructor stores each argument in its
 * field and there are no setters, so an instance does not change after it is built. A changed
 * account means building a new instance.
 */
package com.brineto.dental.items;

/**
 * One stored account: the main user or a family member.
 */
public class AccountItem {
	private int id;
	private String name;
	private String email;
	private String phone;
	private String key;
	private boolean agreement;
	private boolean locationSelected;
	private int ageType;
	private int locationID;
	private String firstName;
	private String lastName;
	private String deviceToken;
	private int externalID;
	/**
	 * These two stay ints, unlike agreement and locationSelected, so the stored number comes back
	 * unchanged.
	 */
	private int pushQuickfill;
	private int pushSpecials;

	/**
	 * The arguments follow the field order, with many neighbours of the same type. Swapping two
	 * Strings, or ageType and locationID, still compiles but puts values in the wrong fields, so
	 * callers must keep this exact order.
	 */
	public AccountItem(int id, String name, String email, String phone, String key, boolean agreement,
			boolean locationSelected, int ageType, int locationID, String firstName, String lastName,
			String deviceToken, int externalID, int pushQuickfill, int pushSpecials) {
		this.id = id;
		this.name = name;
		this.email = email;
		this.phone = phone;
		this.key = key;
		this.agreement = agreement;
		this.locationSelected = locationSelected;
		this.ageType = ageType;
		this.locationID = locationID;
		this.firstName = firstName;
		this.lastName = lastName;
		this.deviceToken = deviceToken;
		this.externalID = externalID;
		this.pushQuickfill = pushQuickfill;
		this.pushSpecials = pushSpecials;
	}

	public int getID() { return id; }
	public String getName() { return name; }
	public String getEmail() { return email; }
	public String getPhone() { return phone; }
	public String getKey() { return key; }
	public boolean getAgreement() { return agreement; }
	public boolean getLocationSelected() { return locationSelected; }
	public int getAgeType() { return ageType; }
	public int getLocationID() { return locationID; }
	public String getFirstName() { return firstName; }
	public String getLastName() { return lastName; }
	public String getDeviceToken() { return deviceToken; }
	public int getExternalID() { return externalID; }
	public int getPushQuickfill() { return pushQuickfill; }
	public int getPushSpecials() { return pushSpecials; }
}
