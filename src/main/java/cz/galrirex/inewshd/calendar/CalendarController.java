/*
 * Callbacks the month pages and year list use to drive their hosting activity.
 */
package cz.galrirex.inewshd.calendar;

interface CalendarController {

    void openYearList();
    void selectYear(int index);
    void selectDate(int year, int month, int day);
}
