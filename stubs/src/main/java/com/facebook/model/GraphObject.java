/*
 * Stand-in for the Facebook SDK 3.x (sign-in service, not rebuilt): an object of the graph API.
 */
package com.facebook.model;

public interface GraphObject {

	Object getProperty(String propertyName);
}
