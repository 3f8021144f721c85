/*
 * Holds filter packets keyed by an order string.
 */
package com.daldevel.section_course_flow.model;

import java.util.HashMap;
import java.util.Map;

public class CourseContent {

	Map<String, FilterPacket> filterPacketByOrder;
	
	public CourseContent() {
		filterPacketByOrder = new HashMap<String, FilterPacket>();
	}
	
	public Map<String, FilterPacket> getFilterPackets(){
		return filterPacketByOrder;
	}
	
	/**
	 * Adding with an order key that is already present replaces the earlier packet.
	 */
	public void addFilterPacket(String order, FilterPacket fp){
		filterPacketByOrder.put(order, fp);
	}
}
