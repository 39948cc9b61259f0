package com.soltavia.apiarybook.model;

import d.c.c.w.c_2;

/**
 * Only text and createDate can be read or changed here; id has no accessor.
 */
public class Comment {

    @c_2("id")
    private String id;
    @c_2("text")
    private String text;
    @c_2("createdate")
    private String createDate;

    public String getCreateDate() {
        return createDate;
    }

    public String getText() {
        return text;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setText(String text) {
        this.text = text;
    }
}
