package com.selranex.client;

public class Constants {

	/**
	 * Month names indexed by the date picker's 0-based month.
	 */
	public static final String[] MONTHS = {"enero", "febrero", "marzo", "abril", "mayo", "junio", "julio", "agosto", "septiembre", "octubre", "noviembre", "diciembre"};
}
