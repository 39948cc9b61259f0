/*
 * Holds a code, title, detail, date and count for one entry; unlike the other model classes it has
 * no Gson annotations.
 */
package com.soltavia.apiarybook.model2;

import java.util.Date;

public class Selection {
    private String code;
    private String title;
    private String detail;
    private Date date;
    /**
     * count is an int, so it starts at 0 until set.
     */
    private int count;

    public Date getDate() {
        return date;
    }

    public String getDetail() {
        return detail;
    }

    public String getCode() {
        return code;
    }

    public int getCount() {
        return count;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stores the given Date reference itself, so later changes to that object show through
     * getDate.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return title;
    }
}
