/*
 * Reads survey questions from the feedback table into FeedbackItem objects. Every lookup runs
 * through query, which binds at most one argument and closes its cursor, and the single-item
 * lookups pass its list to first, which turns an empty list into null. getNextFeedback, given the
 * current question's priority, steps to the following question. open must run before any call.
 */
package com.brineto.dental.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import static com.brineto.dental.data.DentalDatabase.integer;
import static com.brineto.dental.data.DentalDatabase.text;

import com.brineto.dental.items.FeedbackItem;

import java.util.ArrayList;

/**
 * The feedback survey questions, asked in priority order.
 */
public class FeedbackDB {
	private DentalDatabase helper;
	private SQLiteDatabase db;

	public FeedbackDB(Context context) {
		helper = new DentalDatabase(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public ArrayList<FeedbackItem> getFeedback() {
		return query("SELECT * FROM feedback ORDER BY priority, _id", null);
	}

	/** The question with this id, or null. */
	public FeedbackItem getFeedbackById(int feedbackID) {
		return first(query("SELECT * FROM feedback WHERE feedback_id = ?", String.valueOf(feedbackID)));
	}

	/** The first question with a higher priority, or null after the last one. */
	public FeedbackItem getNextFeedback(int priority) {
		// The strict > skips every other question with the same priority: with priorities 1, 2, 2,
		// 3 and a current priority of 2, the result is the 3, never the second 2.
		return first(query("SELECT * FROM feedback WHERE priority > ? ORDER BY priority, _id LIMIT 1",
				String.valueOf(priority)));
	}

	private FeedbackItem first(ArrayList<FeedbackItem> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<FeedbackItem> query(String sql, String arg) {
		ArrayList<FeedbackItem> list = new ArrayList<FeedbackItem>();
		// A null arg becomes a null selection-args array, meaning no bound parameters.
		Cursor c = db.rawQuery(sql, arg == null ? null : new String[] {arg});
		while (c.moveToNext()) {
			list.add(new FeedbackItem(integer(c, "feedback_id"), text(c, "question"), text(c, "type"),
					integer(c, "priority"), text(c, "response")));
		}
		c.close();
		return list;
	}
}
