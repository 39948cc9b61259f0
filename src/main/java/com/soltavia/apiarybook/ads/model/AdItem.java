package com.soltavia.apiarybook.ads.model;

import d.c.c.w.c_2;

/**
 * Only id, logo and web are readable from outside; the other five fields have no accessor here.
 */
public class AdItem {

    @c_2("ID")
    private String id;
    @c_2("Name")
    private String name;
    @c_2("StartDate")
    private String startDate;
    @c_2("EndDate")
    private String endDate;
    @c_2("Text")
    private String text;
    @c_2("Logo")
    private String logo;
    @c_2("Cta")
    private String cta;
    @c_2("Web")
    private String web;

    public String getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getWeb() {
        return web;
    }
}
