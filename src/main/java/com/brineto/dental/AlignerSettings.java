package com.brineto.dental;

import com.brineto.dental.items.AlignerItem;

/**
 * Checks for a stored aligner treatment. Not a screen: MobileDentist only calls alignerIsValid.
 */
public class AlignerSettings {
	public static final String LOG_TAG = AlignerSettings.class.getSimpleName();

	// "" when the aligner can be used, otherwise a short message naming what is wrong.
	public static String alignerIsValid(AlignerItem item) {
		if (item == null) {
			return "No aligner.";
		}
		if (item.totalAligners <= 0) {
			return "Total aligners must be greater than 0.";
		}
		if (item.currentAligner < 1 || item.currentAligner > item.totalAligners) {
			return "Current aligner must be between 1 and " + item.totalAligners + ".";
		}
		if (item.nextChange <= 0) {
			return "Next change date is not set.";
		}
		return "";
	}
}
