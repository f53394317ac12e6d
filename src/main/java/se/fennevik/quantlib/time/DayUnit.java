/*
 * Chooses whether days are counted on the calendar or as business days.
 */
package se.fennevik.quantlib.time;

public enum DayUnit {

	Calendar, Business;

}
