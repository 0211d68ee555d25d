/*
 * Wraps any failure from ExchangeManager.load other than a missing file as its cause.
 */
package com.obnoria.erp.extensions.exchange;

public class ExchangeManagerException extends Exception 
{

	public ExchangeManagerException(Throwable e)
	{
		super(e);
	}
}
