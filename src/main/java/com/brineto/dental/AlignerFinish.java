package com.brineto.dental;

import com.brineto.dental.items.AlignerItem;

/**
 * Tells the user that every aligner of the treatment is done. Otherwise the same screen as
 * AlignerChange: the int extra alignerCurrent holds the aligner's ID, the button returns RESULT_OK.
 */
public class AlignerFinish extends AlignerChange {
	@Override
	protected String alignerText(AlignerItem item) {
		return getString(R.string.ALIGNER_FINISH_TEXT, item.totalAligners);
	}
}
