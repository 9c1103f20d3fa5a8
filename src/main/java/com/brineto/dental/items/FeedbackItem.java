package com.brineto.dental.items;

/**
 * One feedback survey question. The type is "rating", "yesno" or "open"; the response is the
 * stored answer ("Y"/"N" or a number as text), or "" when there is none.
 */
public class FeedbackItem {
	private int feedbackID;
	private String question;
	private String type;
	private int priority;
	private String response;

	public FeedbackItem(int feedbackID, String question, String type, int priority, String response) {
		this.feedbackID = feedbackID;
		this.question = question;
		this.type = type;
		this.priority = priority;
		this.response = response;
	}

	public int getFeedbackID() { return feedbackID; }
	public String getQuestion() { return question; }
	public String getType() { return type; }
	public int getPriority() { return priority; }
	public String getResponse() { return response; }
}
