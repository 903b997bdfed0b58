/*
 * Single-method callback whose run may fail with NetworkException.
 */
package com.lorlerex.otetvgrhd.model;

public interface NetworkAction {

	public void run() throws NetworkException;
}
