/*
 * Gson-mapped model of a team: its id, name, description, a user id and a list of team members,
 * each read from the JSON key named in its annotation. Only id, name and description have setters,
 * so userId and teamUsers are set only by deserialization.
 */
package com.soltavia.apiarybook.team.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Team {
    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("userid")
    private String userId;

    /**
     * Null when the JSON has no "teamusers" key; the getter returns this same list, so changes
     * made through it change this Team.
     */
    @SerializedName("teamusers")
    private List<TeamUser> teamUsers;

    /**
     * No-argument constructor, which Gson uses when it builds instances.
     */
    public Team(){}

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<TeamUser> getTeamUsers() {
        return teamUsers;
    }

    public String getUserId() {
        return userId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
