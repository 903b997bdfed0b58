/*
 * Checked exception, with or without a message, declared by NetworkAction.run.
 */
package com.lorlerex.otetvgrhd.model;

public class NetworkException extends Exception {
	private static final long serialVersionUID = -5211968866412796092L;

	public NetworkException() {
		super();
	}

	public NetworkException(String message) {
		super(message);
	}

}
