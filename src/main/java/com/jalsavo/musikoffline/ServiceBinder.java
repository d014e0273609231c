/*
 * Wraps a service instance in a Binder so a bound client in the same process can call the service
 * directly.
 */
package com.jalsavo.musikoffline;

import android.os.Binder;

/**
 * The binder which hands a bound service to its caller.
 *
 * @param <T> The type of the service.
 */
public class ServiceBinder<T> extends Binder
{
	/** The bound service. */
	private final T service;
	
	/**
	 * @param service The service to hand to the bound caller.
	 */
	public ServiceBinder(T service)
	{
		this.service = service;
	}
	
	/**
	 * @return The bound service.
	 */
	public final T getService()
	{
		return service;
	}
}
