/*
 * Builds a promo view in the container of a started program and checks its two buttons. The paid
 * button starts a purchase of the upgrade product, which is answered as canceled, leaving it
 * unowned and the container emptied. The close button empties and hides the container and resumes
 * the game. A listener on event -202 catches the purchase answers.
 */
package com.ixtenix.talkingfriends.gui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.tomformessenger.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PromoViewHelperTest {

	/**
	 * The product that the promo's paid button buys.
	 */
	private static final String UPGRADE = "com.ixtenix.tomformessengerfree.upgrade";

	@Test
	public void thePaidButtonStartsThePurchaseAndTheCloseButtonCloses() {
		Main main = Device.startProgram();
		final List<PurchaseStateChangeData> answers = new ArrayList<PurchaseStateChangeData>();
		main.eventBus.addListener(-202, new EventListener() {
			@Override
			public void onEvent(int eventType, Object data) {
				answers.add((PurchaseStateChangeData) data);
			}
		});
		PromoViewHelper promo = new PromoViewHelper(main, com.ixtenix.tomformessengerfree.R.id.container, new String[] {"promo1"}, new int[] {500},
				"No ads", null, UPGRADE, null, null);
		ViewGroup container = (ViewGroup) main.findViewById(com.ixtenix.tomformessengerfree.R.id.container);

		promo.open();
		// Device.tap drains the main looper before and after the touch, so the purchase answer has
		// arrived by the next line.
		Device.tap(container.findViewById(R.id.promoPaidBtn));
		assertEquals(1, answers.size());
		assertEquals(UPGRADE, answers.get(0).productId);
		assertEquals(PurchaseState.CANCELED, answers.get(0).purchaseState);
		assertFalse(main.getPurchaseManager().isPurchased(UPGRADE));
		// The promo is removed from the container even though the purchase was canceled.
		assertEquals(0, container.getChildCount());

		// Opening again after removal shows the promo in the same container once more.
		promo.open();
		Device.tap(container.findViewById(R.id.promoMenuButtonClose));
		assertEquals(0, container.getChildCount());
		assertEquals(View.GONE, container.getVisibility());
		assertFalse(main.appSoftPaused);
	}
}
