/*
 * Plain holder of one aligner treatment. All fields are public and writable, and nextChange is a
 * long, so epoch seconds outside the int range still fit.
 */
package com.brineto.dental.items;

/**
 * One clear-aligner treatment. nextChange is in epoch seconds.
 */
public class AlignerItem {
	public int alignerID;
	public int currentAligner;
	public int totalAligners;
	public long nextChange;

	public AlignerItem(int alignerID, int currentAligner, int totalAligners, long nextChange) {
		this.alignerID = alignerID;
		this.currentAligner = currentAligner;
		this.totalAligners = totalAligners;
		this.nextChange = nextChange;
	}
}
