package com.calvilor.gamecenter.feedback;

/**
 * One feedback kept in {@link FeedbackDataHelper} until the server has it: the contact the user gave, the
 * message, and how many times sending it has failed.
 */
public class FeedbackInfo {
    public int mId;
    private String mContact;
    private String mMessage;
    private int mRetryTime;

    public String getContact() {
        return mContact;
    }

    public void setContact(String contact) {
        mContact = contact;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public int getRetryTime() {
        return mRetryTime;
    }

    public void setRetryTime(int retryTime) {
        mRetryTime = retryTime;
    }
}
