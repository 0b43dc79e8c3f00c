/*
 * Abstract base type with no members, which FlurryClips extends.
 */
package com.ixtenix.talkingfriends.clips;


public abstract class ClipProvider {

}
