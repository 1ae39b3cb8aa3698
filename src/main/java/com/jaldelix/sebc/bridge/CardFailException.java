/*
 * Carries a four-character card status code and turns it into readable text for its message.
 */
package com.jaldelix.sebc.bridge;

public class CardFailException extends Exception {
	private String statusCode;
	
	public CardFailException(String statusCode) {
		// A null code, or one whose length is not four, such as "6A8", is stored as "F9FF".
		if(statusCode == null)
			this.statusCode = "F9FF";
		else if(statusCode.length() != 4)
			this.statusCode = "F9FF";
		else
			this.statusCode = statusCode;
	}
	
	@Override
	public String getMessage() {
		return StatusCode.toReadableSw1Sw2(StatusCode.toOuterStatusCode(statusCode));
	}
	
	public String getMessageCode() {
		return statusCode;
	}
}
