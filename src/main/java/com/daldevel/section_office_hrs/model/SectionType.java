package com.daldevel.section_office_hrs.model;

/**
 * The exam section an office-hours session is about, found from its tags.
 */
public enum SectionType {
	LOGICAL_REASONING, LOGIC_GAMES, READING_COMP, NONE;

	/**
	 * The name of the section's icon drawable, looked up with getIdentifier.
	 */
	public String getIconBySection() {
		switch (this) {
			case LOGICAL_REASONING: return "lr_analytics";
			case LOGIC_GAMES:       return "lg_analytics";
			case READING_COMP:      return "rc_analytics";
			default:                return "office_hrs_default_icon";
		}
	}
}
