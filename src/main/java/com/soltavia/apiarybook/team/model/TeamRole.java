/*
 * Gson model of a role that can be assigned to a team member; only the role name can be read back.
 */
package com.soltavia.apiarybook.team.model;

import com.google.gson.annotations.SerializedName;

public class TeamRole {
    @SerializedName("id")
    private String id;

    @SerializedName("role")
    private String role;

    @SerializedName("description")
    private String description;

    public TeamRole(){}

    public String getRole() {
        return role;
    }
}
