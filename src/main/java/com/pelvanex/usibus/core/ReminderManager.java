package com.pelvanex.usibus.core;

/**
 * Every method takes the station, the trip and the lead time in minutes.
 */
public class ReminderManager {

	public Boolean hasReminder(Station station, Trip trip, int minutesBefore) {
		return false;
	}
	public void remind(Station station, Trip trip, int minutesBefore) {

	}

	public void unremind(Station station, Trip trip, int minutesBefore) {

	}
}
