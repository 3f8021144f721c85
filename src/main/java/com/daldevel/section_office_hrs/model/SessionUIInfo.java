package com.daldevel.section_office_hrs.model;

/**
 * Where a session is shown in the office-hours grid: its slot in the row.
 */
public class SessionUIInfo {

	private int inRowIndex;

	public int getInRowIndex() {
		return inRowIndex;
	}

	public void setInRowIndex(int inRowIndex) {
		this.inRowIndex = inRowIndex;
	}
}
