/*
 * Stand-in for the ad service's listener interfaces (ad services are not rebuilt).
 */
package com.ixtenix.talkingfriends.ad;

import java.util.Set;

public class AdInterfaces {

	public interface FloaterListener {
		void floaterShown();

		void floaterHidden();

		boolean isFloater(Set<String> keywords);

		boolean positionInKeywords(String position, Set<String> keywords);

		int getFloaterID();

		int getPremiumID();
	}
}
