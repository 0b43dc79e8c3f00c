package com.ixtenix.talkingfriends.vca;

/**
 * Helps views that sell gold coin packs. No pack amounts ship with this build, so it holds nothing
 * yet; views take it so that they can reach it once packs are sold.
 */
public class GoldCoinsPurchaseHelper {
}
