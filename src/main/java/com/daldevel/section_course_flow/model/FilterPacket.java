/*
 * Gson packet pairing a list of ids with the ordered assignment sections, read from the JSON keys
 * "ids" and "order".
 */
package com.daldevel.section_course_flow.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FilterPacket {
	@SerializedName("ids") @Expose
	private ArrayList<String> ids;
	@SerializedName("order") @Expose
	private ArrayList<AssignmentSectionPacket> order;

	/**
	 * Copies both lists, as do the setters; the getters return the stored lists themselves.
	 */
	public FilterPacket(ArrayList<String> ids, ArrayList<AssignmentSectionPacket> order) {
		this.ids = new ArrayList<>(ids);
		this.order = new ArrayList<>();
		this.order.addAll(order);
	}

	public ArrayList<String> getIds() {
		return ids;
	}

	public ArrayList<AssignmentSectionPacket> getOrder() {
		return order;
	}

	public void setIds(ArrayList<String> ids) {
		this.ids = new ArrayList<String>(ids);
	}

	public void setOrder(ArrayList<AssignmentSectionPacket> order) {
		this.order = new ArrayList<>();
		this.order.addAll(order);
	}
}
