package com.ixtenix.talkingfriends.context;

/**
 * A bean the application context initialises once all its properties are set.
 */
public interface InitializingBean {

	void afterPropertiesSet() throws Exception;
}
