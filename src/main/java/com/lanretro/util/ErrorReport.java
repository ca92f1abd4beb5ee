/*
 * Collects error fields in a builder and turns them into an immutable report that is submitted for
 * storage. Setters exist only for source, category, code, component, session id and message.
 * build, locale and user stay null unless those public fields are assigned directly. send copies
 * the builder through the static read methods into an ErrorReport and passes it to
 * ErrorLogger.submit, so a report is only ever stored via send.
 */
package com.lanretro.util;

public class ErrorReport {

	//Currently we support 11 columns
	// source
	// category
	// code
	// component
	// build
	// locale
	// sessionId
	// user
	// Message1,2,3
	public static class ErrorReportBuilder {
		public String source;
		public String category;
		public String code;
		public String component;
		public String build;
		public String locale;
		public String sessionId;
		public String user;
		public String message1;
		public String message2;
		public String message3;

		public static String readSource(ErrorReportBuilder builder) {
			return builder.source;
		}

		public static String readCategory(ErrorReportBuilder builder) {
			return builder.category;
		}

		public static String readCode(ErrorReportBuilder builder) {
			return builder.code;
		}

		public static String readComponent(ErrorReportBuilder builder) {
			return builder.component;
		}

		public static String readBuild(ErrorReportBuilder builder) {
			return builder.build;
		}

		public static String readLocale(ErrorReportBuilder builder) {
			return builder.locale;
		}

		public static String readSessionId(ErrorReportBuilder builder) {
			return builder.sessionId;
		}

		public static String readUser(ErrorReportBuilder builder) {
			return builder.user;
		}

		public static String readMessage1(ErrorReportBuilder builder) {
			return builder.message1;
		}

		public static String readMessage2(ErrorReportBuilder builder) {
			return builder.message2;
		}

		public static String readMessage3(ErrorReportBuilder builder) {
			return builder.message3;
		}
		
		public ErrorReportBuilder setSource(String source) {
			this.source = source;
			return this;
		}

		public ErrorReportBuilder setCategory(String category) {
			this.category = category;
			return this;
		}

		/**
		 * A null code throws NullPointerException when unboxed for Integer.toString.
		 */
		public ErrorReportBuilder setCode(Integer code) {
			this.code = Integer.toString(code);
			return this;
		}

		public ErrorReportBuilder setComponent(String component) {
			this.component = component;
			return this;
		}

		public ErrorReportBuilder setSessionId(String sessionId) {
			this.sessionId = sessionId;
			return this;
		}

		/**
		 * Splits the text into three chunks of up to 250 characters each, so a 600-character
		 * message gives 250, 250 and 100, anything past 750 is dropped, and null gives three empty
		 * strings.
		 */
		public ErrorReportBuilder setMessage(String message) {
			this.message1 = substringOrEmpty(message, 0, 250);
			this.message2 = substringOrEmpty(message, 250, 500);
			this.message3 = substringOrEmpty(message, 500, 750);
			return this;
		}

		/**
		 * Returns "" when s is null or no longer than start, and otherwise clips end to the
		 * length; a 300-character s with (250, 500) yields characters 250 to 299.
		 */
		public String substringOrEmpty (String s, int start, int end) {
			if ( s == null || s.length() <= start) { 
				return "";
			} else {
				return s.substring(start, Math.min(end, s.length()));
			}
			
		}
		/**
		 * Any failure, including a missing database instance, is swallowed, so logging never
		 * throws to the caller.
		 */
		public void send() {
			try {
				ErrorLogger.submit(new ErrorReport(this));
			} catch (Exception e) {
				// reporting failures are ignored
			}
		}
	}

	public final String source;
	public final String  category;
	public final String code;
	public final String component;
	public final String build;
	public final String locale;
	public final String sessionId;
	public final String user;
	public final String message1;
	public final String message2;
	public final String message3;


	/**
	 * Takes a snapshot, so later changes to the builder leave this report untouched.
	 */
	public ErrorReport(ErrorReportBuilder r) {
		this.source = ErrorReportBuilder.readSource(r);
		this.category= ErrorReportBuilder.readCategory(r);
		this.code= ErrorReportBuilder.readCode(r);
		this.component = ErrorReportBuilder.readComponent(r);
		this.build= ErrorReportBuilder.readBuild(r);
		this.locale= ErrorReportBuilder.readLocale(r);
		this.sessionId= ErrorReportBuilder.readSessionId(r);
		this.user= ErrorReportBuilder.readUser(r);
		this.message1 = ErrorReportBuilder.readMessage1(r);
		this.message2 = ErrorReportBuilder.readMessage2(r);
		this.message3 = ErrorReportBuilder.readMessage3(r);
	}

	public String getUser() {
		return this.user;
	}

	public String getLocale() {
		return this.locale;
	}

	public String getComponent() {
		return this.component;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public String getMessage1() {
		return this.message1;
	}
	public String getMessage2() {
		return this.message2;
	}
	public String getMessage3() {
		return this.message3;
	}

	public String getCode() {
		return this.code;
	}

	public String getBuild() {
		return build;
	}

	public String getSource() {
		return this.source;
	}

	public String getCategory() {
		return this.category;
	}

}
