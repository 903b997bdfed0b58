/*
 * A checked exception that adds nothing to Exception; its type alone marks the failure for
 * callers.
 */
package com.lorlerex.otetvgrhd.utils;

public class UUIDException extends Exception {

	private static final long serialVersionUID = -2706893989019764500L;

}
