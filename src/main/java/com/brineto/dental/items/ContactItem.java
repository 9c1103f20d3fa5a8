/*
 * Read-only holder for one practice contact, matching the columns UpdateDB.updateContacts fills
 * from the server's ContactList.
 */
package com.brineto.dental.items;

/**
 * One practice contact person.
 */
public class ContactItem {
	private int contactID;
	private String name;
	private String title;
	private String email;
	private String phone;
	/**
	 * HTML text from the server's Content field, as stored.
	 */
	private String content;

	public ContactItem(int contactID, String name, String title, String email, String phone, String content) {
		this.contactID = contactID;
		this.name = name;
		this.title = title;
		this.email = email;
		this.phone = phone;
		this.content = content;
	}

	public int getContactID() { return contactID; }
	public String getName() { return name; }
	public String getTitle() { return title; }
	public String getEmail() { return email; }
	public String getPhone() { return phone; }
	public String getContent() { return content; }
}
