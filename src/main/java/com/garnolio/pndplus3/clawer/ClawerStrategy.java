/*
 * Contract for a schedule source: parse its data, then return the parsed EventSchedule list and
 * its source URL.
 */
package com.garnolio.pndplus3.clawer;

import com.garnolio.pndplus3.clawer.nodes.EventSchedule;

import java.util.Vector;

public interface ClawerStrategy {
	public void parseDataSource() throws Exception;
	public Vector<EventSchedule> getFullEventScheduleList();
	public String getClawerSourceUrl(); 
}
