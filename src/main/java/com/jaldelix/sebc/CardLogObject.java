/*
 * Result of Card.getTransactionDetails: the card status code plus, only when it is "9000" or
 * "9001", the list of CardLogEntry rows; otherwise details stays null.
 */
package com.jaldelix.sebc;

import java.io.Serializable;
import java.util.List;

public class CardLogObject implements Serializable {
	private String status;
	private List details; // List of CardLogEntry

	public List getDetails() {
		return details;
	}

	public String getStatus() {
		return status;
	}

	public void setDetails(List details) {
		this.details = details;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
