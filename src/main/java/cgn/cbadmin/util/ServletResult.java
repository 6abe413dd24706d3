/*
 * Collects the messages for one request result in four separate lists (info, error, warning,
 * alert), plus an optional confirmation prompt. Each add method appends to its list, so duplicates
 * and insertion order are kept. Each getter returns the live list, so a caller that changes it
 * changes this result. The Confirm stays null until setConfirm is called.
 */
package cgn.cbadmin.util;

import java.util.ArrayList;
import java.util.List;

public class ServletResult {
	
	List<String> info = new ArrayList<String>();
	List<String> error = new ArrayList<String>();
	List<String> warning = new ArrayList<String>();
	List<String> alert = new ArrayList<String>();
	Confirm confirm = null;
	
	
	public List<String> getInfo() {
		return info;
	}
	public void addInfo(String info) {
		this.info.add(info);
	}

	public List<String> getError() {
		return error;
	}
	public void addError(String error) {
		this.error.add(error);
	}
	
	public List<String> getWarning() {
		return warning;
	}
	public void addWarning(String warning) {
		this.warning.add(warning);
	}

	public void addAlert(String alert) {
		this.alert.add(alert);
	}
	public List<String> getAlert() {
		return alert;
	}

	
	public void setConfirm(Confirm confirm) {
		this.confirm = confirm;
	}
	public Confirm getConfirm() {
		return confirm;
	}

	/**
	 * Has no setters, so its four strings are fixed at construction.
	 */
	public static class Confirm {
		String question;
		String url;
		String text;
		String noAnswer;
		
		public Confirm(String question, String url, String text, String noAnswer) {
			this.question = question;
			this.url = url;
			this.text = text;
			this.noAnswer = noAnswer;
		}

		public String getText() {
			return text;
		}
		public String getNoAnswer() {
			return noAnswer;
		}
		public String getQuestion() {
			return question;
		}
		public String getUrl() {
			return url;
		}
	}
	
}
