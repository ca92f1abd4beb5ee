/*
 * Turns error details into a report and stores it. log builds the message text, and the builder's
 * send hands the report to submit. submit copies eleven report fields into columns A to K, then
 * either inserts a new row or bumps the hit count of an existing row that has the same category,
 * component, first message chunk and code.
 */
package com.lanretro.util;

import com.lanretro.util.ErrorDatabase.Column;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ErrorLogger {

	public static void submit(ErrorReport error) {
		Map<Column, String> values = new HashMap<Column, String>();
		values.put(Column.A, error.getSource() );
		values.put(Column.B, error.getCategory() );
		values.put(Column.C, error.getCode() );
		values.put(Column.D, error.getComponent() );
		values.put(Column.E, error.getBuild() );
		values.put(Column.F, error.getLocale() );
		values.put(Column.G, error.getSessionId() );
		values.put(Column.H, error.getUser() );
		values.put(Column.I, error.getMessage1() );
		values.put(Column.J, error.getMessage2() );
		values.put(Column.K, error.getMessage3() );
		
		// Requires ErrorDatabase.init to have run, since this returns the shared instance.
		ErrorDatabase db = ErrorDatabase.getInstance();
		
		int id = db.findId(error.getCategory(), error.getComponent(), error.getMessage1(), error.getCode());
		if (id == -1) {
			db.insertError(values);
		} else {
			db.incrementHits(id);
		}
	}

	public static void log(String component, String source, String category, int code, Integer sessionId, Exception e) {
		// Without an exception, the current thread's stack is recorded instead; with one, its
		// message comes before its stack trace.
		String errorDetails = (e == null) ? Arrays.toString(Thread.currentThread().getStackTrace()) : e.getMessage()+ Arrays.toString(e.getStackTrace());
		new ErrorReport.ErrorReportBuilder().setCategory(category).setCode(code)
		.setComponent(component).setSessionId( (sessionId == null) ? null : String.valueOf(sessionId)).setSource(source)
		.setMessage(errorDetails).send();
	}
	
	public static void logException(String component, String source, String category, Integer code, Exception e) {
		// No session id is recorded for exception logs.
		log(component, source, category, code , null, e);
	}
	
}
