/*
 * Concrete ClipProvider that adds nothing to its empty base.
 */
package com.ixtenix.talkingfriends.clips;


public class FlurryClips extends ClipProvider {

}
