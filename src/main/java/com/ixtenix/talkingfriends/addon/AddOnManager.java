package com.ixtenix.talkingfriends.addon;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.ixtenix.funnetworks.util.QueueDispatcher;
import com.ixtenix.talkingfriends.Analytics;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn.State;
import com.ixtenix.talkingfriends.billing.PurchaseManager;
import com.ixtenix.talkingfriends.billing.PurchaseStateChangeData;
import com.ixtenix.talkingfriends.context.InitializingBean;
import com.ixtenix.talkingfriends.event.EventBus;
import com.ixtenix.talkingfriends.event.EventListener;
import com.ixtenix.talkingfriends.net.AddOnDownloader;
import com.ixtenix.talkingfriends.net.AddOnDownloaderInterface;
import com.ixtenix.talkingfriends.net.AddOnDownloaderQueueItem;
import com.ixtenix.talkingfriends.vca.AddOnStock;
import com.ixtenix.talkingfriends.vca.VcaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.springframework.util.Assert;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Manages add-ons: loads them, buys, sells, seizes, installs, enables and disables them and downloads their images.
 */
public class AddOnManager implements InitializingBean, EventListener {

	private static final String logTag = AddOnManager.class.getName();

	private final Context context;

	private EventBus eventBus;
	private PurchaseManager purchaseManager;
	private VcaManager vcaManager;
	public AddOnDownloader downloader;
	private AddOnImageDownloader imageDownloader;
	public StoreInventory storeInventory;

	
	/**
	 * All categories; key=category ID, value=category
	 */
	private LinkedHashMap<String, AddOnCategory> categories;
	/**
	 * Add-ons by ID; key=add-on ID, value=add-on
	 */
	public LinkedHashMap<String, AddOn> addOnsById;
	/**
	 * Bought add-ons
	 */
	private LinkedHashSet<AddOn> boughtAddOns;
	private AddOnCategory myItemsCategory;
	/**
	 * Enabled add-ons
	 */
	public LinkedList<AddOn> enabledAddOns;

	private Runnable saveTask;
	private String pendingIapId;
	
	/**
	 * IDs of add-ons whose files are being deleted.
	 */
	private Set<String> inProgressIds = new HashSet<String>();

	long installProgressIntervalMillis = 1000;


	public AddOnManager(Context ctx) {
		super();
		this.context = ctx;
	}

	/**
	 * All setters must have been called before this; each dependency is asserted non-null.
	 */
	@Override
	public void afterPropertiesSet() {

		Assert.notNull(context, "context must not be null");
		Assert.notNull(eventBus, "eventBus must not be null");
		Assert.notNull(purchaseManager, "purchaseManager must not be null");
		Assert.notNull(vcaManager, "vcaManager must not be null");
		Assert.notNull(downloader, "addOnDownloader must not be null");
		Assert.notNull(storeInventory, "storeInventory must not be null");

		imageDownloader = new AddOnImageDownloader(context, storeInventory);

		boughtAddOns = new LinkedHashSet<AddOn>();
		enabledAddOns = new LinkedList<AddOn>();
		
		// Listen for purchase state changes
		eventBus.addListener(-202, this);
	}

	/**
	 * Setup add-ons: load them or merge them with the already loaded ones
	 */
	public void setupAddOns() {
		// Make sure we have URL to XMLs
		if (!storeInventory.hasBaseUrl()) {
			// Without a base URL nothing is loaded, and categories stay null, so onEvent ignores
			// every event until a later successful call.
			return;
		}

		LinkedHashMap<String, AddOnCategory> tmpCategories = AddOnUnmarshaller.loadCategories(context);
		LinkedHashMap<String, AddOn> tmpAddOnsById = AddOnUnmarshaller.loadAddOns(context, tmpCategories);

		// Check if we have old set already loaded
		if (categories != null && addOnsById != null) {

			// Merge new and old version
			mergeAddOns(tmpCategories, tmpAddOnsById);
		}

		// ... else use loaded categories only if successful
		else if (tmpCategories != null && tmpAddOnsById != null && !tmpCategories.isEmpty() && !tmpAddOnsById.isEmpty()) {

			// Load withdrawn ones
			LinkedHashSet<String> withdrawnSet = AddOnUnmarshaller.loadWithdrawn(context);

			// Use them
			categories = tmpCategories;
			addOnsById = tmpAddOnsById;
			myItemsCategory = categories.get("myitems");
			// A "myitems" category must exist; bought add-ons are linked into it.
			Assert.notNull(myItemsCategory, "No My items category");

			// Check and download their icons if needed
			for (AddOnCategory category : categories.values()) {
				imageDownloader.checkAndDownload(category);
			}

			// Get saved enabled IDs
			SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

			// Mark bought ones
			AddOnStock stock = vcaManager.addOnStock;
			// The stock is read from VcaManager, which has to be initialised before this runs.
			Assert.notNull(stock, "stock must not be null. VcaManager must be inited before this");

			for (String id : stock) {
				AddOn addOn = addOnsById.get(id);
				if (addOn != null) {
					boughtAddOns.add(addOn);
					addOn.getCategoryMap().put("myitems", myItemsCategory);
				}
			}

			// Get enabled ones
			String enabledIds[] = StringUtils.commaDelimitedListToStringArray(prefs.getString("addOns.enabled", null));
			for (String id : enabledIds) {
				AddOn addon = addOnsById.get(id);
				if (addon != null) {
					enabledAddOns.add(addon);
				}
			}

			// Check install state
			Set<String> boughtIapIds = purchaseManager.getOwnedSkus();

			for (AddOn addOn : addOnsById.values()) {

				// Get bought state. Bought if purchased in app or found in stock
				boolean bought = false;
				// An add-on is bought if its IAP ID is among the purchased ones or it is in the
				// stock. IAP-only purchases get a bought state here but are not put into
				// boughtAddOns or My items, so seizeAddOns never sees them.
				if (boughtIapIds != null && addOn.getIapId() != null && boughtIapIds.contains(addOn.getIapId())) {
					bought = true;
				} else if (boughtAddOns.contains(addOn)) {
					bought = true;
				}

				// based on the current state of the withdrawn flag
				boolean withdrawn = withdrawnSet != null && withdrawnSet.contains(addOn.getId());

				// Withdrawn add-ons skip the icon download. Bought ones are fully reverted and
				// refunded at full price; unbought ones keep their current state.
				if (withdrawn) {

					// Withdraw bought add-ons
					if (bought) {
						addOn.setState(State.NOT_BOUGHT);
						boughtAddOns.remove(addOn);
						enabledAddOns.remove(addOn);
						addOn.getCategoryMap().remove("myitems");
						vcaManager.withdrawAddOnAtFullPrice(addOn);
					}
					continue;
				}

				// handle normally if not withdrawn
				else if (bought) {

					// Check state according to install marker file
					AddOnDownloader.State installState = downloader.getInstallState(addOn);
					switch (installState) {
					case INSTALLED:
						// An installed add-on is ENABLED only if its ID was in the saved enabled
						// list; otherwise it is READY.
						addOn.setState(enabledAddOns.contains(addOn) ? State.ENABLED : State.READY);

						break;

					case INSTALLED_BUT_UPDATABLE:
						addOn.setState(State.TO_UPDATE);
						enabledAddOns.remove(addOn);
						break;

					case NOT_INSTALLED:
						addOn.setState(State.BOUGHT_NOT_INSTALLED);
						enabledAddOns.remove(addOn);
						break;

					default:
						throw new IllegalStateException("Unkown install state " + installState + " of add-on " + addOn);
					}
				}

				// Not bought (not in My items)
				else {
					addOn.setState(State.NOT_BOUGHT);
					enabledAddOns.remove(addOn);
				}
				
				// Download icon if missing
				imageDownloader.checkAndDownload(addOn);

			} // for each add-on

			// First disable those over limit
			disableExcessAddOns();

			// Save all enabled add-ons
			saveEnabledAddOns();

		} // New or loaded categories ok
	}

	/**
	 * Compares and copies updated content to old add-ons and fires the add-on change event.
	 * 
	 * @param tmpCategories newly loaded categories
	 * @param tmpAddOnsById newly loaded add-ons by ID
	 */
	private void mergeAddOns(LinkedHashMap<String, AddOnCategory> tmpCategories, LinkedHashMap<String, AddOn> tmpAddOnsById) {

		// Ensure we got new content
		if (tmpCategories == null || tmpAddOnsById == null || tmpCategories.isEmpty() || tmpAddOnsById.isEmpty()) {
			return;
		}

		List<AddOnChangeEvent> events = new LinkedList<AddOnChangeEvent>();

		// Search old set and update it with changes
		for (AddOn tmpAddOn : tmpAddOnsById.values()) {

			// Find old
			AddOn oldAddOn = addOnsById.get(tmpAddOn.getId());

			// Brand new, populated add-on
			if (oldAddOn == null) {

				// Save the new one
				tmpAddOn.setState(State.NOT_BOUGHT);
				// New add-ons fire their own -300 event and are not part of the -302 change list.
				// Add-ons missing from the new set stay in addOnsById, and the old categories map
				// is kept.
				addOnsById.put(tmpAddOn.getId(), tmpAddOn);
				imageDownloader.checkAndDownload(tmpAddOn);

				// Fire event!
				eventBus.fireEvent(-300, tmpAddOn);

			}

			// Existing old add-on ... check both for changes
			else {

				// Only the animation folder, animation URLs, description, price and IAP price are
				// compared; other differences are not copied.
				boolean changed = false;
				// CHECK CHANGES +++++++++++++++++++++++++++++++
				if (!oldAddOn.getAnimationFolder().equals(tmpAddOn.getAnimationFolder())) {
					oldAddOn.setAnimationFolder(tmpAddOn.getAnimationFolder());
					changed = true;
				}
				if (!oldAddOn.getAnimationUrls().equals(tmpAddOn.getAnimationUrls())) {
					oldAddOn.setAnimationUrls(tmpAddOn.getAnimationUrls());
					changed = true;
				}
				if (!oldAddOn.getDescription().equals(tmpAddOn.getDescription())) {
					oldAddOn.setDescription(tmpAddOn.getDescription());
					changed = true;
				}
				if (oldAddOn.getPrice() != tmpAddOn.getPrice()) {
					oldAddOn.setPrice(tmpAddOn.getPrice());
					changed = true;
				}

				if (!ObjectUtils.nullSafeEquals(oldAddOn.getIapPrice(), tmpAddOn.getIapPrice())) {
					oldAddOn.setIapPrice(tmpAddOn.getIapPrice());
					changed = true;
				}

				// If changed, check whether an update is needed
				if (changed) {

					// Save current state for fired event
					State oldState = oldAddOn.getState();

					// Check if state must be changed based on installed state
					switch (oldAddOn.getState()) {

					case PENDING_INSTALL:
					case DOWNLOADING:
					case EXTRACTING:
					case NOT_BOUGHT:
					case PENDING_PURCHASE:
					case PURCHASE_ERROR:
					case BOUGHT_NOT_INSTALLED:
					case INSTALL_ERROR:
					case TO_UPDATE:
						break;

					// Only READY and ENABLED add-ons can move to TO_UPDATE here; installing,
					// errored and unbought ones keep their state.
					case READY:
					case ENABLED:
						if (downloader.getInstallState(oldAddOn) == AddOnDownloader.State.INSTALLED_BUT_UPDATABLE) {
							oldAddOn.setState(State.TO_UPDATE);
							enabledAddOns.remove(oldAddOn);

							// Add to changed list
							events.add(new AddOnChangeEvent(oldAddOn, oldState));

							// Check if need to download image
							if (!oldAddOn.getCategoryMap().containsKey("drinks")) {
								imageDownloader.checkAndDownload(oldAddOn);
							}
						}
						break;

					default:
						throw new IllegalStateException("Unkown state " + oldAddOn.getState() + " of add-on " + oldAddOn);
					}
				}
			} // one old not null
		} // For each add-on in the beginning

		// Disable excess, if needed
		events.addAll(disableExcessAddOns());

		// Fire event with all changes
		if (!events.isEmpty()) {
			// Enabled IDs are saved only when some state changed or an add-on was disabled.
			saveEnabledAddOns();
			eventBus.fireEvent(-302, events);
		}

	} // mergeAddOns


	/**
	 * Save IDs of all enabled add-ons into prefs
	 */
	private void saveEnabledAddOns() {

		// Gather IDs
		final List<String> ids = new ArrayList<String>(enabledAddOns.size());
		for (AddOn addOn : enabledAddOns) {
			ids.add(addOn.getId());
		}

		// Drop the previous pending save so only the newest ID list is committed. The IDs were
		// copied above, so later changes to enabledAddOns do not affect this save.
		if (saveTask != null) {
			QueueDispatcher.getInstance().removeCallbacks(saveTask);
		}

		saveTask = new Runnable() {

			@Override
			public void run() {
				SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("addOns.enabled", StringUtils.collectionToCommaDelimitedString(ids));
				editor.commit();
			}
		};

		QueueDispatcher.getInstance().post(saveTask);
	}


	public void buyAddOn(AddOn addOn) {

		// Add-ons in the drinks category may be bought again while already bought.
		Assert.state(!addOn.getState().isPurchased() || addOn.getCategoryMap().containsKey("drinks"), "Add-on is already bought: " + addOn);
		
		// Skip if the add-on's files are being deleted
		if (checkNotInProgress(addOn)) {

			// Save current state for fired event
			State oldState = addOn.getState();

			AddOnDownloader.State installState = downloader.getInstallState(addOn);

			// Set state according to install state
			switch (installState) {
			case INSTALLED:
				addOn.setState(State.READY);
				break;

			case INSTALLED_BUT_UPDATABLE:
				addOn.setState(State.TO_UPDATE);
				break;

			case NOT_INSTALLED:
				addOn.setState(State.BOUGHT_NOT_INSTALLED);
				break;

			default:
				throw new IllegalStateException("Unkown install state " + installState + " of add-on " + addOn);
			}

			// Mark bought ones
			boughtAddOns.add(addOn);
			// put returns the previous value, so a non-null result means the add-on was already in
			// My items; drinks are exempt.
			Assert.state(addOn.getCategoryMap().put("myitems", myItemsCategory) == null
					|| addOn.getCategoryMap().containsKey("drinks"), "Add-on is already in My items category: " + addOn);

			vcaManager.buyAddOnAtFullPrice(addOn);

			Analytics.logEvent("AddonBuy", "addon", addOn.getId());

			// Notify listeners
			AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
			eventBus.fireEvent(-302, Collections.singletonList(event));
		}
	}

	/**
	 * Unlike buyAddOn, this neither checks for a running deletion nor adds the add-on to
	 * boughtAddOns or My items.
	 */
	public void buyConsumableAddOn(AddOn addOn) {

		Assert.state(!addOn.getState().isPurchased() || addOn.getCategoryMap().containsKey("drinks"), "Add-on is already bought: " + addOn);

		// Save current state for fired event
		State oldState = addOn.getState();

		AddOnDownloader.State installState = downloader.getInstallState(addOn);

		// Set state according to install state
		switch (installState) {
		case INSTALLED:
			addOn.setState(State.READY);
			break;

		case INSTALLED_BUT_UPDATABLE:
			addOn.setState(State.TO_UPDATE);
			break;

		case NOT_INSTALLED:
			addOn.setState(State.BOUGHT_NOT_INSTALLED);
			break;

		default:
			throw new IllegalStateException("Unkown install state " + installState + " of add-on " + addOn);
		}

		vcaManager.buyConsumableAddOnAtFullPrice(addOn);

		Analytics.logEvent("AddonBuy", "addon", addOn.getId());

		// Notify listeners
		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		eventBus.fireEvent(-302, Collections.singletonList(event));
	}

	public void sellAddOn(AddOn addOn) {

		// Only bought add-ons that are not downloading or extracting can be sold; an enabled one
		// is disabled first.
		Assert.state(addOn.getState().isPurchased() && !addOn.getState().isInstalling(), "Add-on is NOT bought yet or is installing: " + addOn);

		// Save current state for fired event
		State oldState = addOn.getState();

		// Disable, if needed
		if (oldState == State.ENABLED) {
			disableEnabledAddOn(addOn);
		}

		addOn.setState(State.NOT_BOUGHT);
		boughtAddOns.remove(addOn);
		// A bought add-on is expected to be linked into My items; the assert fails otherwise.
		Assert.state(addOn.getCategoryMap().remove("myitems") != null, "Add-on was NOT in My items category: " + addOn);

		vcaManager.sellAddOnAtDiscountPrice(addOn);

		Analytics.logEvent("AddonRecycle", "addon", addOn.getId());

		// Fire our own event
		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		eventBus.fireEvent(-302, Collections.singletonList(event));
	}

	public void purchaseAddOn(AddOn addOn) {

		// Only one purchase is tracked: a second call before approval arrives overwrites
		// pendingIapId.
		Assert.state(addOn.getState() == State.NOT_BOUGHT, "Add-on is already bought: " + addOn);
		
		// Listen for purchase request approval
		eventBus.addListener(-201, this);

		pendingIapId = addOn.getIapId();
		purchaseManager.purchase(pendingIapId);
	}

	@Override
	public void onEvent(int eventType, Object eventData) {

		// Ignore when data not ready yet !!!
		if (categories != null && addOnsById != null) {

			switch (eventType) {

			/**
			 * In-App Purchase state change
			 */
			case -202:
				PurchaseStateChangeData purchaseData = (PurchaseStateChangeData) eventData;

				// Find add-on bought with this product
				AddOn addOn = findAddOnByIapId(purchaseData.productId);
				if (addOn != null) {

					switch (purchaseData.purchaseState) {

					case PURCHASED:
						// Ensure it's not already bought
						Assert.state(!addOn.getState().isPurchased(), "Add-on is already bought: " + addOn);

						// Save current state for fired event
						State oldState = addOn.getState();

						AddOnDownloader.State installState = downloader.getInstallState(addOn);

						// Set state according to install state
						switch (installState) {
						case INSTALLED:
							addOn.setState(State.READY);
							break;

						case INSTALLED_BUT_UPDATABLE:
							addOn.setState(State.TO_UPDATE);
							break;

						case NOT_INSTALLED:
							addOn.setState(State.BOUGHT_NOT_INSTALLED);
							break;

						default:
							throw new IllegalStateException("Unkown install state " + installState + " of add-on " + addOn);
						}

						// In case they're listening, notify them install state has (possibly) changed
						AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
						eventBus.postEvent(-302, Collections.singletonList(event));

						break;

					case CANCELED:

						// Do nothing if currently being installed or not purchased
						if (!addOn.getState().isInstalling() && addOn.getState().isPurchased()) {

							// Save current state for fired event
							oldState = addOn.getState();

							addOn.setState(State.NOT_BOUGHT);

							// In case they're listening, notify them pending purchase has canceled
							event = new AddOnChangeEvent(addOn, oldState);
							eventBus.postEvent(-302, Collections.singletonList(event));
						}
						break;

					// Ignore rest
					default:
						break;
					}
				}
				break;

			/**
			 * Result of the purchase request
			 */
			case -201:
				// Stop listening
				eventBus.removeListener(-201, this);

				// The approval payload must be a non-null Boolean, or unboxing throws.
				boolean approved = (Boolean) eventData;
				if (approved) {

					// Find add-on bought with requested product (should be the only one)
					addOn = findAddOnByIapId(pendingIapId);
					// An add-on already bought is not moved back to PENDING_PURCHASE.
					if (addOn != null && !addOn.getState().isPurchased()) {

						// Save current state for fired event
						State oldState = addOn.getState();

						addOn.setState(State.PENDING_PURCHASE);

						// In case they're listening, notify them pending purchase has started
						AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
						eventBus.postEvent(-302, Collections.singletonList(event));
					}
				}
				break;
			} // switch
		} // Data not ready yet
	}

	/**
	 * @param iapId in-app purchase ID to look for
	 * @return add-on with the given in-app purchase ID or null
	 */
	private AddOn findAddOnByIapId(String iapId) {
		for (AddOn addOn : addOnsById.values()) {
			// Returns the first match in load order.
			if (addOn.getIapId() != null && addOn.getIapId().equals(iapId)) {
				return addOn;
			}
		}
		return null;
	}
	
	/**
	 * Seizes bought add-ons and deletes their files until the sum of their prices reaches the given limit.
	 * 
	 * @param priceLimit price limit for add-ons that are allowed to be seized
	 */
	public void seizeAddOns(int priceLimit) {
		if (boughtAddOns.isEmpty()) {
			return;
		}

		List<AddOn> seizedAddOns = new LinkedList<AddOn>();
		List<AddOnChangeEvent> changes = new LinkedList<AddOnChangeEvent>();

		int totalPrice = 0;

		// Copy current bought ones to be able to delete them from original collection
		for (AddOn addOn : new ArrayList<AddOn>(boughtAddOns)) {

			// Skip free ones
			if (addOn.getPrice() <= 0) {
				continue;
			}

			// Skip if being installed
			if (addOn.getState().isInstalling()) {
				continue;
			}
			
			Assert.state(addOn.getState().isPurchased() && !addOn.getState().isInstalling(), "Add-on is NOT bought yet or is installing: " + addOn);

			// Save current state for fired event
			State oldState = addOn.getState();

			// Disable, if needed
			if (oldState == State.ENABLED) {

				// Set state first, to have the right value in fired event, and then disable
				addOn.setState(State.READY);

				// Removed directly instead of through disableEnabledAddOn, so prefs are saved once
				// after the loop rather than once per add-on.
				enabledAddOns.remove(addOn);
			}

			// Now set not bought
			addOn.setState(State.NOT_BOUGHT);
			boughtAddOns.remove(addOn);

			// Delete its files
			deleteAddOn(addOn);

			// Removal from My items happens after the background delete has started, and the
			// assert requires the add-on to have been linked there.
			Assert.state(addOn.getCategoryMap().remove("myitems") != null, "Add-on was NOT in My items category: " + addOn);

			// Fire our own event
			AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);

			seizedAddOns.add(addOn);
			changes.add(event);

			// Only seized, priced add-ons count toward the limit, and the one that crosses it is
			// still seized. With limit 100 and prices 60 and 50, both go and the total is 110. A
			// limit of 0 or less seizes exactly one.
			totalPrice += addOn.getPrice();

			// If now reached, stop
			if (totalPrice >= priceLimit) {
				break;
			}
		}

		// If any, seize and fire change event
		if (!seizedAddOns.isEmpty()) {

			// Save all enabled ones if needed
			saveEnabledAddOns();

			// Seize in stock as well
			vcaManager.seizeAddOnsAtFullPrice(seizedAddOns);

			eventBus.fireEvent(-302, changes);
		}
	}

	/**
	 * Enables a ready add-on; the earliest enabled ones are disabled when this goes over the limit.
	 */
	public void enableAddOn(AddOn addOn) {

		// Save current state for fired event
		State oldState = addOn.getState();

		Assert.state(oldState == State.READY, "Add-on is NOT ready: " + addOn);
		addOn.setState(State.ENABLED);
		enabledAddOns.add(addOn);

		List<AddOnChangeEvent> changes = new ArrayList<AddOnChangeEvent>(disableExcessAddOns());
		changes.add(new AddOnChangeEvent(addOn, oldState));
		saveEnabledAddOns();
		eventBus.fireEvent(-302, changes);
	}

	public void disableAddOn(AddOn addOn) {

		// Save current state for fired event
		State oldState = addOn.getState();

		disableEnabledAddOn(addOn);

		// Fire our own event
		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		eventBus.fireEvent(-302, Collections.singletonList(event));
	}

	/**
	 * Disables an enabled add-on, removes it from {@link #enabledAddOns} and saves changes
	 */
	private void disableEnabledAddOn(AddOn addOn) {

		// Fails unless the add-on is ENABLED.
		Assert.state(addOn.getState() == State.ENABLED, "Add-on is NOT enabled yet: " + addOn);

		addOn.setState(State.READY);

		enabledAddOns.remove(addOn);

		saveEnabledAddOns();
	}

	/**
	 * Disables the first {@link #enabledAddOns} that exceed the store inventory's add-on limit
	 * 
	 * @return change events of the disabled add-ons
	 */
	public List<AddOnChangeEvent> disableExcessAddOns() {

		int limit = storeInventory.addOnLimit;
		// Worked example: limit 3 with 5 enabled disables 2, taken from the front of the list. A
		// limit of 0 or less disables every enabled add-on.
		int numOverLimit = enabledAddOns.size() - limit;

		if (limit <= 0) {
			numOverLimit = enabledAddOns.size();
		}

		List<AddOnChangeEvent> changes = null;

		if (numOverLimit <= 0) {
			changes = Collections.emptyList();
		} else {
			changes = new ArrayList<AddOnChangeEvent>(numOverLimit);
			for (int i = 0; i < numOverLimit; i++) {

				// Disable
				AddOn addOn = enabledAddOns.removeFirst();

				Assert.state(addOn.getState() == State.ENABLED, "Add-on is NOT enabled: " + addOn);
				addOn.setState(State.READY);

				// Save changed to fire event
				changes.add(new AddOnChangeEvent(addOn, State.ENABLED));
			}
		}

		return changes;
	}

	public void updateAddOn(AddOn addOn) {

		Assert.state(addOn.getState() == State.TO_UPDATE, "Add-on is NOT ready to update: " + addOn);

		// Call install to overwrite!
		installAddOn(addOn);
	}

	private boolean checkNotInProgress(AddOn addOn) {
		boolean notInProgress = true;

		synchronized (inProgressIds) {

			if (inProgressIds.contains(addOn.getId())) {
				notInProgress = false;
				// The toast is shown while the inProgressIds lock is held.
				Toast.makeText(TalkingFriendsApplication.getMainActivity(), R.string.recycle_in_progress, Toast.LENGTH_SHORT).show();

				// Set to not bought to not confuse state
				State oldState = addOn.getState();
				addOn.setState(State.NOT_BOUGHT);

				// In case they're listening, notify them install state has (possibly) changed
				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.postEvent(-302, Collections.singletonList(event));
			}
		}

		return notInProgress;
	}
	
	public void installAddOn(final AddOn addOn) {

		State state = addOn.getState();
		// Installing is allowed only from BOUGHT_NOT_INSTALLED, INSTALL_ERROR or TO_UPDATE;
		// updateAddOn goes through here to overwrite files.
		Assert.state(state == State.BOUGHT_NOT_INSTALLED || state == State.INSTALL_ERROR || state == State.TO_UPDATE, "Add-on is NOT ready to install: " + addOn);
				
		AddOnDownloaderInterface addOnInstaller = new AddOnDownloaderInterface() {

			private long lastUpdateMillis;

			@Override
			public void onStarted() {
				// Save current state for fired event
				State oldState = addOn.getState();

				addOn.setState(State.DOWNLOADING);
				addOn.setInstallProgress(0);

				// Fire event
				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.fireEvent(-302, Collections.singletonList(event));

				// Update current time
				lastUpdateMillis = System.currentTimeMillis();
			}

			@Override
			public void onProgressChange(int progress, boolean extracting) {

				// Save current state for fired event
				State oldState = addOn.getState();

				addOn.setState(extracting ? State.EXTRACTING : State.DOWNLOADING);
				addOn.setInstallProgress(progress);

				// Fire event only after interval
				long now = System.currentTimeMillis();
				// The state and progress are updated on every call, but events are throttled. With
				// a 1000 ms interval and calls every 200 ms, about one event per second is fired,
				// and a switch to EXTRACTING may only be seen on the next fired event.
				if (now - lastUpdateMillis > installProgressIntervalMillis) {
					AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
					eventBus.fireEvent(-302, Collections.singletonList(event));
					lastUpdateMillis = now;
				}
			}

			@Override
			public void onFinished() {
				// Save current state for fired event
				State oldState = addOn.getState();

				addOn.setState(State.READY);
				addOn.setInstallProgress(100);

				// Fire event
				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.fireEvent(-302, Collections.singletonList(event));
			}

			@Override
			public void onError(Exception e) {
				// Save current state for fired event
				State oldState = addOn.getState();

				addOn.setState(State.INSTALL_ERROR);
				addOn.setInstallError(e);

				// Fire event
				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.fireEvent(-302, Collections.singletonList(event));
				
			}

			@Override
			public void onCanceled() {
				// Save current state for fired event
				State oldState = addOn.getState();

				// Check installed state
				AddOnDownloader.State installState = downloader.getInstallState(addOn);
				// After a cancel, the state is re-derived from the marker files, since a partial
				// download may have left the old install intact.
				switch (installState) {
				case INSTALLED:
					addOn.setState(State.READY);
					break;

				case INSTALLED_BUT_UPDATABLE:
					addOn.setState(State.TO_UPDATE);
					break;

				case NOT_INSTALLED:
					addOn.setState(State.BOUGHT_NOT_INSTALLED);
					break;

				default:
					throw new IllegalStateException("Unkown install state " + installState + " of add-on " + addOn);
				}

				// Fire event
				AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
				eventBus.fireEvent(-302, Collections.singletonList(event));
			}
		};

		// Save current state and set to pending
		State oldState = addOn.getState();
		// PENDING_INSTALL is set and announced before enqueueing, so listeners see it before
		// onStarted.
		addOn.setState(State.PENDING_INSTALL);
		AddOnChangeEvent event = new AddOnChangeEvent(addOn, oldState);
		eventBus.fireEvent(-302, Collections.singletonList(event));

		// Queue the download
		AddOnDownloaderQueueItem item = new AddOnDownloaderQueueItem(downloader, addOn, addOnInstaller);
		downloader.enqueue(item);
	}
	
	/**
	 * Deletes the installed files of an add-on on a background thread.
	 * 
	 * @param addOn
	 *            add-on to delete
	 */
	public void deleteAddOn(final AddOn addOn) {

		synchronized (inProgressIds) {

			// Ignore if we're already doing sth on his ID
			if (!inProgressIds.add(addOn.getId())) {
				return;
			}
		} // sync

		new Thread () {
			public void run() {
				
				try {
					AddOnDownloader downloader = AddOnManager.this.downloader;
					AddOn addon = addOn;

					File markerFile = downloader.getMarkerFile(addon, null);
					if (!markerFile.exists()) {
						int currversion = downloader.getInstalledVersion(addon, addon.getAnimationUrls());
						if (currversion > 0) {
							// No marker for the current version, so build the path of the
							// installed version's marker by swapping the version segment. For
							// example, with current version 5 and installed version 3, ".5.a."
							// becomes ".3.a.".
							markerFile = new File(downloader.getMarkerFile(addon, null).getAbsolutePath().replace("."+downloader.versionInfo.version+".a.", "."+currversion+".a."));
						}
					}
					if (markerFile.exists()) {
						boolean voptMissing = addon.getVopt() == null;
						File parentFile = AddOnDownloader.getAddOnsDir(voptMissing);
						for (File fileFolder : parentFile.listFiles()) {
							if (fileFolder.isDirectory()) {
								// Shared folders are left alone; only the per-add-on subfolder
								// named after the add-on ID is removed from each other folder.
								if (!(fileFolder == null ? false : downloader.sharedFolderNames.contains(fileFolder.getName() ))) { // Skip the shared files
									File dataFile = new File(fileFolder, addon.getId());
									if (dataFile.exists()) {
										File[] folderFiles = dataFile.listFiles();
										for (File file : folderFiles) {
											file.delete();
										}
										dataFile.delete();
									}
								}
							}

						}
						markerFile.delete();
					}
				} finally {
					// Runs even if deletion throws, so the ID is always released and buyAddOn is
					// not blocked for good by checkNotInProgress.
					synchronized (inProgressIds) {
						inProgressIds.remove(addOn.getId());
					}
				}
			}
		}.start();
	}
	
	/**
	 * @return Unmodifiable list of enabled add-ons ({@link #enabledAddOns}) or null if none is enabled.
	 */
	public List<AddOn> getEnabledAddOns() {
		// Returns null rather than an empty list, so callers must check. The returned view
		// reflects later changes to enabledAddOns.
		if (enabledAddOns.isEmpty()) {
			return null;
		}

		return Collections.unmodifiableList(enabledAddOns);
	}

	public void setMinMillisBeforeNextInstallProgressUpdate(long minMillisBeforeNextInstallProgressUpdate) {
		// Negative values are rejected. With 0, an event is fired whenever at least 1 ms has
		// passed since the last one, because the comparison is strict.
		Assert.isTrue(minMillisBeforeNextInstallProgressUpdate >= 0, "minMillisBeforeNextInstallProgressUpdate must be >= 0");
		installProgressIntervalMillis = minMillisBeforeNextInstallProgressUpdate;
	}

	public void setEventBus(EventBus eventBus) {
		this.eventBus = eventBus;
	}

	public void setPurchaseManager(PurchaseManager purchaseManager) {
		this.purchaseManager = purchaseManager;
	}
	
	public void setVcaManager(VcaManager vcaManager) {
		this.vcaManager = vcaManager;
	}

	public void setAddOnDownloader(AddOnDownloader downloader) {
		this.downloader = downloader;
	}

	// ++++++++++
	// IOC

	public void setStoreInventory(StoreInventory storeInventory) {
		this.storeInventory = storeInventory;
	}
	// IOC END
	// ------------
}
