/*
 * Registration payload that Gson writes with capitalised JSON keys; callers fill it through
 * setters before sending. Only email and password have getters, so the confirm password, names and
 * notification flag cannot be read back from Java.
 */
package com.soltavia.apiarybook.user.model;

import com.google.gson.annotations.SerializedName;

public class RegisterRequest {

    @SerializedName("Email")
    private String email;

    @SerializedName("Password")
    private String password;

    @SerializedName("ConfirmPassword")
    private String confirmPassword;

    @SerializedName("Name")
    private String name;

    @SerializedName("Surname")
    private String surname;

    /**
     * Stays false unless setNotification is called, so an unset flag goes out as false.
     */
    @SerializedName("Notification")
    private boolean notification;

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    public void setConfirmPassword(String v) { this.confirmPassword = v; }

    public void setEmail(String v) { this.email = v; }

    public void setName(String v) { this.name = v; }

    public void setNotification(boolean v) { this.notification = v; }

    public void setPassword(String v) { this.password = v; }

    public void setSurname(String v) { this.surname = v; }

}
