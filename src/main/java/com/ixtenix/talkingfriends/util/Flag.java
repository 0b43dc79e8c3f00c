/*
 * Declares an empty class with no fields or methods.
 */
package com.ixtenix.talkingfriends.util;

public class Flag {
}
