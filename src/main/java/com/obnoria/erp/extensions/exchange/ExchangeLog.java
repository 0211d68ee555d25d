/*
 * Builds a text log of an exchange run, one line per add call, and records whether any error was
 * logged.
 */
package com.obnoria.erp.extensions.exchange;

import com.obnoria.erp.helpers.LiteErp;

public class ExchangeLog {
	final public static int ERROR = 1;
	final public static int WARNING = 2;
	final public static int INFO = 3;
	
	private final StringBuffer log = new StringBuffer();
	private boolean isErrors = false;
	private final StringBuilder errors = new  StringBuilder();

	public ExchangeLog()
	{
		
	}
	
	public void add(int type, String... messages)
	{		
		// Unknown types are logged as Info. Message parts are joined with no separator, so
		// add(ERROR, "Code ", "42") appends [Error] Code 42 followed by the line separator.
		switch(type) {
			case ERROR:
				log.append("[Error] ");
				isErrors = true;
				if (errors.length() != 0)  errors.append("; ");
				
				for(String msg : messages)
					errors.append(msg);
				
				break;
			case WARNING:
				log.append("[Warning] ");
				break;
			default:
				log.append("[Info] ");
		}
		
		for(String msg : messages)
			this.log.append(msg);
		
		this.log.append(LiteErp.LINE_SEPARATOR);
	}
		
	public String getLogAsString()
	{
		return this.log.toString();
	}
	
	/**
	 * @return the isErrors
	 */
	public boolean isErrorsHappened() 
	{
		return isErrors;
	}
}
