// Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart), which is not served here.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DecimalFormat;
import java.util.List;

/**
 * A chart view: draws the data sets it is given (bars, lines, shapes) over an x axis and left
 * and right y axes, with a legend below. A tap on an entry highlights it and reports it to the
 * listener; a tap on nothing, or on the highlighted entry again, clears the highlight.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends View {

    /** Width of a bar in x axis units. */
    private static final float BAR_WIDTH = 0.85f;

    private T data;
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private OnChartValueSelectedListener selectionListener;
    private Highlight highlight;
    private float phaseY = 1f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF content = new RectF();
    private float xMin, xMax, yMin, yMax;
    private final float density;

    /**
     * This stub extends View, whereas MPAndroidChart's Chart is a ViewGroup, so no child views can
     * be added to it.
     */
    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setNoDataTextColor(int color) {
        noDataTextColor = color;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        selectionListener = listener;
    }

    /** Highlights the first of the given values; null clears the highlight. No listener is called. */
    public void highlightValues(Highlight[] highs) {
        // MPAndroidChart keeps every Highlight in the array, but this stub keeps only highs[0], so
        // at most one entry is highlighted at a time.
        highlight = highs == null || highs.length == 0 ? null : highs[0];
        invalidate();
    }

    /** Grows the values from zero to their full height over the given time. */
    public void animateY(int durationMillis, Easing.EasingFunction easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(animation -> {
            phaseY = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    /** The chart as it is drawn now, on its background (white if it has none). */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = getBackground();
        if (background != null) {
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    private List<? extends IDataSet<? extends Entry>> dataSets() {
        return data.getDataSets();
    }

    private boolean hasEntries() {
        if (data == null) {
            return false;
        }
        for (IDataSet<? extends Entry> set : dataSets()) {
            if (set.getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    private float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float py(float y) {
        return content.bottom - (y * phaseY - yMin) / (yMax - yMin) * content.height();
    }

    /** Axis ranges over all entries, 10% spare above and below; bar charts include zero. */
    private void calcRanges() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        boolean bars = false;
        for (IDataSet<? extends Entry> set : dataSets()) {
            bars |= set instanceof BarDataSet;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (bars) {
            xMin -= BAR_WIDTH / 2f;
            xMax += BAR_WIDTH / 2f;
            yMin = Math.min(yMin, 0f);
            yMax = Math.max(yMax, 0f);
        }
        xMin -= xAxis.getSpaceMin();
        xMax += xAxis.getSpaceMax();
        if (xMax - xMin == 0f) {
            xMin -= 0.5f;
            xMax += 0.5f;
        }
        if (yMax - yMin == 0f) {
            yMin -= 1f;
            yMax += 1f;
        }
        float space = (yMax - yMin) * 0.1f;
        if (!bars || yMin < 0f) {
            yMin -= space;
        }
        yMax += space;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        if (!hasEntries()) {
            paint.setColor(noDataTextColor);
            paint.setTextSize(12f * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        calcRanges();
        float pad = 8f * density;
        float yStep = axisLeft.getLabelInterval(yMax - yMin);
        paint.setTextSize(axisLeft.getTextSize() * density);
        float labelWidth = 0f;
        for (float v = first(yMin, yStep); v <= yMax; v += yStep) {
            labelWidth = Math.max(labelWidth, paint.measureText(axisLeft.getFormattedLabel(v)));
        }
        float legendHeight = drawLegend(canvas, 0f, false);
        float xLabelsHeight = xAxis.isDrawLabelsEnabled() ? xAxis.getTextSize() * density + pad : 0f;
        content.set(pad + (axisLeft.isDrawLabelsEnabled() ? labelWidth + pad : 0f), pad,
                getWidth() - pad - (axisRight.isDrawLabelsEnabled() ? labelWidth + pad : 0f),
                getHeight() - pad - legendHeight - xLabelsHeight);
        if (content.width() <= 0f || content.height() <= 0f) {
            return;
        }
        drawAxes(canvas, pad, yStep);
        drawData(canvas);
        drawLegend(canvas, content.bottom + xLabelsHeight + pad, true);
        if (description.getText() != null && !description.getText().isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(description.getTextSize() * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - pad, getHeight() - pad, paint);
        }
    }

    private static float first(float min, float step) {
        float v = (float) Math.ceil(min / step) * step;
        return v == 0f ? 0f : v;
    }

    private void drawAxes(Canvas canvas, float pad, float yStep) {
        paint.setStrokeWidth(1f);
        paint.setColor(Color.BLACK);
        paint.setTextSize(axisLeft.getTextSize() * density);
        for (float v = first(yMin, yStep); v <= yMax; v += yStep) {
            float y = content.bottom - (v - yMin) / (yMax - yMin) * content.height();
            paint.setColor(Color.LTGRAY);
            canvas.drawLine(content.left, y, content.right, y, paint);
            paint.setColor(Color.BLACK);
            String label = axisLeft.getFormattedLabel(v);
            if (axisLeft.isDrawLabelsEnabled()) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, content.left - pad, y + paint.getTextSize() / 3f, paint);
            }
            if (axisRight.isDrawLabelsEnabled()) {
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(label, content.right + pad, y + paint.getTextSize() / 3f, paint);
            }
        }
        if (xAxis.isDrawLabelsEnabled()) {
            float xStep = xAxis.getLabelInterval(xMax - xMin);
            paint.setTextSize(xAxis.getTextSize() * density);
            paint.setTextAlign(Paint.Align.CENTER);
            for (float v = first(xMin, xStep); v <= xMax; v += xStep) {
                float x = px(v);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(x, content.top, x, content.bottom, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(xAxis.getFormattedLabel(v), x, content.bottom + pad + paint.getTextSize() * 0.8f, paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
    }

    private boolean isHighlighted(int setIndex, Entry e) {
        return highlight != null && highlight.getDataSetIndex() == setIndex && highlight.getX() == e.getX()
                && highlight.getY() == e.getY();
    }

    private void drawData(Canvas canvas) {
        List<? extends IDataSet<? extends Entry>> sets = dataSets();
        canvas.save();
        canvas.clipRect(content);
        for (int s = 0; s < sets.size(); s++) {
            IDataSet<? extends Entry> set = sets.get(s);
            int count = set.getEntryCount();
            paint.setStyle(Paint.Style.FILL);
            if (set instanceof BarDataSet) {
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    RectF bar = new RectF(px(e.getX() - BAR_WIDTH / 2f), Math.min(py(e.getY()), py(0f)),
                            px(e.getX() + BAR_WIDTH / 2f), Math.max(py(e.getY()), py(0f)));
                    paint.setColor(set.getColor());
                    canvas.drawRect(bar, paint);
                    if (isHighlighted(s, e)) {
                        paint.setColor(Color.argb(120, 0, 0, 0));
                        canvas.drawRect(bar, paint);
                    }
                }
            } else if (set instanceof LineDataSet && count > 0) {
                LineDataSet line = (LineDataSet) set;
                Path path = new Path();
                for (int i = 0; i < count; i++) {
                    Entry e = line.getEntryForIndex(i);
                    if (i == 0) {
                        path.moveTo(px(e.getX()), py(e.getY()));
                    } else {
                        path.lineTo(px(e.getX()), py(e.getY()));
                    }
                }
                if (line.isDrawFilledEnabled()) {
                    Path fill = new Path(path);
                    fill.lineTo(px(line.getEntryForIndex(count - 1).getX()), content.bottom);
                    fill.lineTo(px(line.getEntryForIndex(0).getX()), content.bottom);
                    fill.close();
                    paint.setColor((85 << 24) | (line.getFillColor() & 0xffffff));
                    canvas.drawPath(fill, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(line.getLineWidth() * density);
                paint.setColor(line.getColor());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(line.getCircleColor());
                for (int i = 0; i < count && line.isDrawCirclesEnabled(); i++) {
                    Entry e = line.getEntryForIndex(i);
                    canvas.drawCircle(px(e.getX()), py(e.getY()), 4f * density, paint);
                }
            } else if (set instanceof ScatterDataSet) {
                ScatterDataSet scatter = (ScatterDataSet) set;
                float half = scatter.getScatterShapeSize() * density / 2f;
                paint.setColor(scatter.getColor());
                for (int i = 0; i < count; i++) {
                    Entry e = scatter.getEntryForIndex(i);
                    float x = px(e.getX());
                    float y = py(e.getY());
                    if (scatter.getScatterShape() == ScatterChart.ScatterShape.TRIANGLE) {
                        Path triangle = new Path();
                        triangle.moveTo(x, y - half);
                        triangle.lineTo(x + half, y + half);
                        triangle.lineTo(x - half, y + half);
                        triangle.close();
                        canvas.drawPath(triangle, paint);
                    } else {
                        canvas.drawRect(x - half, y - half, x + half, y + half, paint);
                    }
                }
            }
            // Lines and points show the highlight as cross hairs through the entry.
            for (int i = 0; i < count && !(set instanceof BarDataSet); i++) {
                Entry e = set.getEntryForIndex(i);
                if (isHighlighted(s, e)) {
                    paint.setStrokeWidth(density);
                    paint.setColor(Color.rgb(255, 187, 115));
                    canvas.drawLine(px(e.getX()), content.top, px(e.getX()), content.bottom, paint);
                    canvas.drawLine(content.left, py(e.getY()), content.right, py(e.getY()), paint);
                }
            }
        }
        canvas.restore();
        DecimalFormat format = new DecimalFormat("0.#");
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(9f * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (IDataSet<? extends Entry> set : sets) {
            for (int i = 0; i < set.getEntryCount() && set.isDrawValuesEnabled(); i++) {
                Entry e = set.getEntryForIndex(i);
                canvas.drawText(format.format(e.getY()), px(e.getX()), py(e.getY()) - 5f * density, paint);
            }
        }
    }

    /**
     * Lays out the legend (one form and label per data set whose form is not NONE) from the left
     * edge; with word wrap, an entry that does not fit starts a new row. Returns its height.
     */
    private float drawLegend(Canvas canvas, float top, boolean draw) {
        if (data == null) {
            return 0f;
        }
        float pad = 8f * density;
        float textSize = legend.getTextSize() * density;
        float form = 8f * density;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.LEFT);
        float x = pad;
        float rows = 0f;
        for (IDataSet<? extends Entry> set : dataSets()) {
            if (set.getForm() == Legend.LegendForm.NONE) {
                continue;
            }
            String label = set.getLabel() == null ? "" : set.getLabel();
            float width = form + pad / 2f + paint.measureText(label);
            if (rows == 0f) {
                rows = 1f;
            } else if (legend.isWordWrapEnabled() && x + width > getWidth() - pad) {
                x = pad;
                rows++;
            }
            float baseline = top + rows * (textSize + pad / 2f) - pad / 2f;
            if (draw) {
                paint.setColor(set.getColor());
                canvas.drawRect(x, baseline - textSize / 2f - form / 2f, x + form, baseline - textSize / 2f + form / 2f, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(label, x + form + pad / 2f, baseline - textSize * 0.15f, paint);
            }
            x += width + pad;
        }
        return rows * (textSize + pad / 2f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasEntries() || content.isEmpty()) {
            return super.onTouchEvent(event);
        }
        // Only a lifted finger is handled, as a tap; MPAndroidChart's bar and line charts also
        // drag and pinch-zoom by default, which this stub does not do.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            selectAt(event.getX(), event.getY());
        }
        return true;
    }

    /** Bars are hit anywhere across their width; lines and points within 40dp of the entry. */
    private void selectAt(float x, float y) {
        List<? extends IDataSet<? extends Entry>> sets = dataSets();
        Entry picked = null;
        int pickedSet = -1;
        float best = Float.MAX_VALUE;
        for (int s = 0; s < sets.size(); s++) {
            IDataSet<? extends Entry> set = sets.get(s);
            for (int i = 0; i < set.getEntryCount() && set.isHighlightEnabled(); i++) {
                Entry e = set.getEntryForIndex(i);
                float distance;
                if (set instanceof BarDataSet) {
                    distance = Math.abs(px(e.getX()) - x);
                    if (distance > px(BAR_WIDTH / 2f) - px(0f)) {
                        continue;
                    }
                } else {
                    distance = (float) Math.hypot(px(e.getX()) - x, py(e.getY()) - y);
                    // The 40dp reach is fixed here, while MPAndroidChart lets it be changed with
                    // setMaxHighlightDistance.
                    if (distance > 40f * density) {
                        continue;
                    }
                }
                if (distance < best) {
                    best = distance;
                    picked = e;
                    pickedSet = s;
                }
            }
        }
        if (picked == null || isHighlighted(pickedSet, picked)) {
            highlight = null;
            invalidate();
            if (selectionListener != null) {
                selectionListener.onNothingSelected();
            }
            return;
        }
        highlight = new Highlight(picked.getX(), picked.getY(), pickedSet);
        invalidate();
        if (selectionListener != null) {
            selectionListener.onValueSelected(picked, highlight);
        }
    }
}
