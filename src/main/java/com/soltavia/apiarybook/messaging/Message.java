/*
 * Gson data object for one chat message, used both as the sendMessage body and as each element of
 * the conversation and message lists. Each field maps to the lowercase JSON key in its annotation,
 * and the message date stays a string that is never parsed here.
 */
package com.soltavia.apiarybook.messaging;

import com.google.gson.annotations.SerializedName;

public class Message {
    @SerializedName("id")
    private String id;
    @SerializedName("conversationid")
    private String conversationId;
    @SerializedName("userid")
    private String userId;
    @SerializedName("content")
    private String content;
    @SerializedName("messagedate")
    private String messageDate;
    @SerializedName("info")
    private String info;
    /**
     * The other side of the conversation: the recipient of a sent message, and in a reply the user
     * the reader talks to.
     */
    @SerializedName("participantid")
    private String participantId;

    public String getContent() {
        return content;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getInfo() {
        return info;
    }

    public String getMessageDate() {
        return messageDate;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Setters cover only the fields a client fills before sending; id, date and info come only
     * from JSON.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
