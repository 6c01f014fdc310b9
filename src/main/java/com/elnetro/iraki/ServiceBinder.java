/*
 * Lets local clients that bind the service reach the Service object it was built with, through
 * getService.
 */
package com.elnetro.iraki;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to local clients; it gives them the service itself.
 */
class ServiceBinder extends Binder {
	private final Service service;

	ServiceBinder(Service service) {
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
