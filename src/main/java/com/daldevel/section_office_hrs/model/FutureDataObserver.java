/*
 * Pairs a stale-data flag with the list indices whose live status changed.
 */
package com.daldevel.section_office_hrs.model;

import java.util.ArrayList;

// observe for changes in video statuses
public class FutureDataObserver {
	boolean mHasStaleData;
	ArrayList<Integer> mLiveStatusChangedIndices;

	public FutureDataObserver(boolean hasStaleData, ArrayList<Integer> liveStatusChangedIndices) {
		mHasStaleData = hasStaleData;
		// The list is copied, so later changes to the caller's list do not reach this object; the
		// getter hands out this copy itself.
		mLiveStatusChangedIndices = new ArrayList<>(liveStatusChangedIndices);
	}

	public ArrayList<Integer> liveStatusChangedIndices() {
		return mLiveStatusChangedIndices;
	}

	public boolean hasStaleData() {
		return mHasStaleData;
	}
}
