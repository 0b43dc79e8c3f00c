/*
 * Two-call lifecycle contract with init and destroy, both allowed to throw.
 */
package com.ixtenix.talkingfriends.context;

public interface AppContext {

	void init() throws Exception;

	void destroy() throws Exception;

}
