// Stand-in for compact-calendar-view (com.github.sundeepk:compact-calendar-view), which is not
// served here with its dependencies. Only the members the app calls: a month grid with a dot on
// each day that has events, day taps, month swipes, and showing or hiding the grid.
package com.github.sundeepk.compactcalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompactCalendarView extends View {

    public interface CompactCalendarViewListener {
        void onDayClick(Date dateClicked);

        void onMonthScroll(Date firstDayOfNewMonth);
    }

    public interface CompactCalendarAnimationListener {
        void onOpened();

        void onClosed();
    }

    private static final int ROWS = 7;

    private final Map<String, List<Event>> events = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Calendar month = Calendar.getInstance();
    private Date selectedDate = new Date();
    private int firstDayOfWeek = Calendar.SUNDAY;
    private boolean threeLetterAbbreviation = false;
    private boolean otherMonthDays = false;
    private boolean animating = false;
    private float downX;
    private CompactCalendarViewListener listener;
    private CompactCalendarAnimationListener animationListener;

    /**
     * Only this two-argument constructor exists, and it reads none of the library's styling
     * attributes from XML: the text size is fixed at 14sp and the colours are fixed in onDraw,
     * where the library lets attributes such as compactCalendarTextSize set them.
     */
    public CompactCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setMonth(new Date());
    }

    public void setFirstDayOfWeek(int dayOfWeek) {
        firstDayOfWeek = dayOfWeek;
        invalidate();
    }

    public void setUseThreeLetterAbbreviation(boolean useThreeLetterAbbreviation) {
        threeLetterAbbreviation = useThreeLetterAbbreviation;
        invalidate();
    }

    public void displayOtherMonthDays(boolean display) {
        otherMonthDays = display;
        invalidate();
    }

    public void setListener(CompactCalendarViewListener listener) {
        this.listener = listener;
    }

    public void setAnimationListener(CompactCalendarAnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public Date getFirstDayOfCurrentMonth() {
        return month.getTime();
    }

    public void setCurrentDate(Date date) {
        selectedDate = date;
        setMonth(date);
        invalidate();
    }

    public void addEvents(List<Event> newEvents) {
        for (Event event : newEvents) {
            String key = dayKey(new Date(event.getTimeInMillis()));
            List<Event> dayEvents = events.get(key);
            if (dayEvents == null) {
                dayEvents = new ArrayList<>();
                events.put(key, dayEvents);
            }
            dayEvents.add(event);
        }
        invalidate();
    }

    public List<Event> getEvents(Date date) {
        List<Event> dayEvents = events.get(dayKey(date));
        return dayEvents == null ? new ArrayList<Event>() : new ArrayList<>(dayEvents);
    }

    public boolean isAnimating() {
        return animating;
    }

    public void showCalendarWithAnimation() {
        animating = true;
        setVisibility(VISIBLE);
        animate().alpha(1f).withEndAction(() -> {
            animating = false;
            if (animationListener != null) {
                animationListener.onOpened();
            }
        });
    }

    public void hideCalendarWithAnimation() {
        animating = true;
        animate().alpha(0f).withEndAction(() -> {
            animating = false;
            setVisibility(GONE);
            if (animationListener != null) {
                animationListener.onClosed();
            }
        });
    }

    private void setMonth(Date date) {
        month.setTime(date);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
    }

    private static String dayKey(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** The day shown in the given cell of the grid; row 0 holds the day names. */
    private Calendar dayAt(int row, int column) {
        Calendar day = (Calendar) month.clone();
        int offset = (month.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7;
        day.add(Calendar.DATE, (row - 1) * 7 + column - offset);
        return day;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rowHeight = (int) (40 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(width, resolveSize(rowHeight * ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        float cellHeight = getHeight() / (float) ROWS;
        String[] names = new DateFormatSymbols().getShortWeekdays();
        for (int column = 0; column < 7; column++) {
            String name = names[(firstDayOfWeek - 1 + column) % 7 + 1];
            paint.setColor(Color.DKGRAY);
            canvas.drawText(threeLetterAbbreviation ? name : name.substring(0, 1),
                    cellWidth * (column + 0.5f), cellHeight * 0.6f, paint);
        }
        for (int row = 1; row < ROWS; row++) {
            for (int column = 0; column < 7; column++) {
                Calendar day = dayAt(row, column);
                boolean inMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
                if (!inMonth && !otherMonthDays) {
                    continue;
                }
                float x = cellWidth * (column + 0.5f);
                float y = cellHeight * row;
                if (dayKey(day.getTime()).equals(dayKey(selectedDate))) {
                    paint.setColor(Color.LTGRAY);
                    canvas.drawCircle(x, y + cellHeight * 0.45f, cellHeight * 0.4f, paint);
                }
                paint.setColor(inMonth ? Color.BLACK : Color.GRAY);
                canvas.drawText(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), x, y + cellHeight * 0.6f, paint);
                List<Event> dayEvents = events.get(dayKey(day.getTime()));
                if (dayEvents != null) {
                    // Draws a single dot in the first event's colour however many events the day
                    // holds, while the library draws a dot for each event up to three and a plus
                    // sign when there are more.
                    paint.setColor(dayEvents.get(0).getColor());
                    canvas.drawCircle(x, y + cellHeight * 0.85f, cellHeight * 0.06f, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return true;
        }
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        float swipe = event.getX() - downX;
        if (Math.abs(swipe) > getWidth() / 4f) {
            // The month changes at once with no scroll animation, and the selected day stays where
            // it was, while the library by default also moves the selection to the first day of
            // the new month.
            month.add(Calendar.MONTH, swipe < 0 ? 1 : -1);
            invalidate();
            if (listener != null) {
                listener.onMonthScroll(month.getTime());
            }
            return true;
        }
        int row = (int) (event.getY() / (getHeight() / (float) ROWS));
        int column = (int) (event.getX() / (getWidth() / 7f));
        if (row >= 1 && row < ROWS && column >= 0 && column < 7) {
            selectedDate = dayAt(row, column).getTime();
            invalidate();
            performClick();
            if (listener != null) {
                listener.onDayClick(selectedDate);
            }
        }
        return true;
    }
}
