/*
 * Holds one office location as an immutable value: the constructor stores all six fields without
 * checks and each getter returns its field, so null or empty strings pass through unchanged.
 */
package com.brineto.dental.items;

/**
 * One office location of the practice.
 */
public class LocationItem {
	private int locationID;
	private String name;
	private String address;
	private String city;
	private String state;
	/**
	 * Kept as a string, so leading zeros survive.
	 */
	private String zip;

	public LocationItem(int locationID, String name, String address, String city, String state, String zip) {
		this.locationID = locationID;
		this.name = name;
		this.address = address;
		this.city = city;
		this.state = state;
		this.zip = zip;
	}

	public int getLocationID() { return locationID; }
	public String getName() { return name; }
	public String getAddress() { return address; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getZip() { return zip; }
}
