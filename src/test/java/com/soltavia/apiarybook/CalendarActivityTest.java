/*
 * Tests the apiary calendar screen using records added by TimelineFragmentTest, which are dated
 * relative to today. tapDay turns a day of the current month into touch coordinates on the month
 * grid, assuming weeks start on Monday and the first row holds the day names. Picking a day fills
 * the list, shows the day's date and folds the grid; tapping the month title unfolds it. The today
 * action does the same for the current date and announces it in a toast.
 */
package com.soltavia.apiarybook;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.soltavia.apiarybook.model2.Selection;
import com.soltavia.apiarybook.util.DateUtils2;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The apiary calendar: a marker for each dated record, the records of the day picked. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

    /** Taps the day of this month in the grid (Mondays first; the first row holds the day names). */
    private static void tapDay(CompactCalendarView grid, int dayOfMonth) {
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Offset of the 1st from Monday, plus the day: if the 1st is a Wednesday, (4 − 2 + 7) % 7
        // = 2, so day 10 falls in cell 11, at column 4 of week row 1.
        int cell = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7 + dayOfMonth - 1;
        // The point is taken at the centre of the cell; the grid is split into 7 columns and 7
        // rows, and the extra 1.5 rows steps over the day-name row.
        float x = (cell % 7 + 0.5f) * grid.getWidth() / 7;
        float y = (cell / 7 + 1.5f) * grid.getHeight() / 7;
        // Both a down and an up event at the same point are needed for the grid to register a tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void pickedDayListsItsRecordsAndFoldsTheGrid() {
        TimelineFragmentTest.addRecords();
        AppHost host = AppHost.open(CalendarActivity.class);
        CompactCalendarView grid = host.view("calendar_compact_View");
        // The feeding record is dated 40 days before today; its calendar event carries the record
        // itself as its data.
        Date feedingDay = DateUtils2.parseDate(TimelineFragmentTest.day(Calendar.DATE, -40));
        assertEquals("Feeding Fondant 2 kg", ((Selection) grid.getEvents(feedingDay).get(0).getData()).getTitle());

        tapDay(grid, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // The wait lets the grid's folding finish before the views are read.
        host.wait(1000);
        assertEquals(TimelineFragmentTest.day(Calendar.DATE, 0), host.<TextView>view("calendar_day_TextView").getText().toString());
        assertEquals("Note Spring check\n", TimelineFragmentTest.rows(host, "calendar_ListView"));
        assertEquals(View.GONE, grid.getVisibility());
        host.click("calendar_month_TextView").wait(1000);
        assertEquals(View.VISIBLE, grid.getVisibility());
    }

    @Test
    public void todayShowsTodaysRecords() {
        TimelineFragmentTest.addRecords();
        AppHost host = AppHost.open(CalendarActivity.class).menu("action_today");
        // The toast formats today's date with the default locale, as the screen does.
        assertEquals("Today " + new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date()), AppHost.toast());
        assertEquals("Note Spring check\n", TimelineFragmentTest.rows(host, "calendar_ListView"));
        assertEquals(TimelineFragmentTest.day(Calendar.DATE, 0), host.<TextView>view("calendar_day_TextView").getText().toString());
    }
}
