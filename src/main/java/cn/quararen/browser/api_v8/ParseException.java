/*
 * An unchecked exception carrying a response string; only code in this package can construct it.
 */
package cn.quararen.browser.api_v8;

public class ParseException extends RuntimeException {

	private static final long serialVersionUID = -5016244339242724358L;
	
	public String response;
	
	ParseException(String response) {
		this.response = response;
	}

}
