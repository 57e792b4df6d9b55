/*
 * Plain value holder for a contact. The name, surname and id are fixed at construction, while the
 * oscar, manageable and online flags default to false and are set afterwards.
 */
package com.jaltabex.oscarjunior;

public class Contact {

	private String name, surname;
	private String id;
	private boolean oscar = false;
	private boolean manageable = false;
	private boolean online = false;
	
	public Contact(String name, String surname, String id) {
		this.name = name;
		this.surname = surname;
		this.id = id;
	}
	
	/**
	 * Joins with one space, so "Ann" and "Lee" give "Ann Lee".
	 */
	public String getFullName() {
		return name + " " + surname;
	}
	
	public String getId() {
		return id;
	}
	
	public boolean isOscar() {
		return oscar;
	}
	
	public void setOscar(boolean oscar) {
		this.oscar = oscar;
	}
	
	public boolean isManageable() {
		return manageable;
	}
	
	public void setManageable(boolean manageable) {
		this.manageable = manageable;
	}
	
	public boolean isOnline() {
		return online;
	}
	
	public void setOnline(boolean online) {
		this.online = online;
	}
}
