/*
 * Gson model of one team member: ids, description, email and a nested role come from JSON, plus a
 * join code and an active flag. Members start active unless JSON or setActive says otherwise.
 */
package com.soltavia.apiarybook.team.model;

import com.google.gson.annotations.SerializedName;

public class TeamUser {
    @SerializedName("id")
    private String id;

    @SerializedName("userid")
    private String userId;

    @SerializedName("teamrole")
    private TeamRole teamRole;

    @SerializedName("description")
    private String description;

    @SerializedName("email")
    private String email;

    /**
     * These two fields have no annotation, so Gson reads and writes them under their field names,
     * "joinCode" and "active".
     */
    private String joinCode;
    private boolean active;

    /**
     * Gson calls this no-argument constructor, so a member whose JSON lacks "active" stays active.
     */
    public TeamUser() {
        this.active = true;
    }

    public String getJoinCode() {
        return joinCode;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public TeamRole getTeamRole() {
        return teamRole;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isActive() {
        return active;
    }

    public void setJoinCode(String joinCode) {
        this.joinCode = joinCode;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
