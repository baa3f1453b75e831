// Stand-in for xUtils 2 (com.lidroid.xutils), written for this app from its call sites.
package com.lidroid.xutils.exception;

/** Failure of a DbUtils operation (SQL error or unusable entity class). */
public class DbException extends Exception {
	private static final long serialVersionUID = 1L;

	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
