/*
 * Holds one store add-on's catalogue data as parsed from JSON, together with its runtime purchase
 * and install status. Most catalogue fields are fixed at construction. Description, price, z, the
 * folder and URL strings and iapPrice can be replaced later through setters. The State enum runs
 * from NOT_BOUGHT through purchase, install and download steps to READY and ENABLED, and its three
 * predicates group those states for callers. The state, install error and progress fields and the
 * category map are transient, so they hold runtime values only.
 */
package com.ixtenix.talkingfriends.addon;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;
import java.util.Set;

/**
 * Add-on data structure.
 */
public class AddOn implements NonObfuscatable {

    /**
     * The predicates below classify these states with switches, so a new constant falls into each
     * switch's default branch unless it is added to a case list.
     */
    public enum State {
        NOT_BOUGHT,
        PENDING_PURCHASE, PURCHASE_ERROR,
        BOUGHT_NOT_INSTALLED,
        INSTALL_ERROR, TO_UPDATE,
        PENDING_INSTALL, DOWNLOADING, EXTRACTING,
        READY,
        ENABLED;

        /**
         * True for every state from BOUGHT_NOT_INSTALLED onward, including INSTALL_ERROR,
         * TO_UPDATE and the download steps; only NOT_BOUGHT, PENDING_PURCHASE and PURCHASE_ERROR
         * count as not purchased.
         */
        public final boolean isPurchased() {
            switch (this) {
            case PURCHASE_ERROR:
            case PENDING_PURCHASE:
            case NOT_BOUGHT:
                return false;
            default:
                return true;
            }
        }

        /**
         * True only while an install is in progress (PENDING_INSTALL, DOWNLOADING or EXTRACTING);
         * INSTALL_ERROR and TO_UPDATE do not count as installing.
         */
        public final boolean isInstalling() {
            switch (this) {
            case PENDING_INSTALL:
            case DOWNLOADING:
            case EXTRACTING:
                return true;
            default:
                return false;
            }
        }

        /**
         * True for READY and ENABLED, so an enabled add-on also counts as ready.
         */
        public final boolean isReady() {
            switch (this) {
            case ENABLED:
            case READY:
                return true;
            default:
                return false;
            }
        }
    }

    private final String id;
    private final int buyAgainDiscount;
    /**
     * Holds the set exactly as the constructor received it, and getConflictClasses returns that
     * same instance, so changes made through any of these references are shared.
     */
    private final Set<String> conflictClasses;
    private String description;
    private int price;
    /**
     * Percentage that calculateReturnPrice applies to price.
     */
    private final int returnDiscount;
    private final int position;
    private int z;
    private final String backgrounds;
    private final String compatibleCharacters;
    private String previewFolder;
    private String iconFolder;
    private String animationFolder;
    private String previewOffUrl;
    private String previewOnUrl;
    private String thumbnailUrl;
    private String iconUrl;
    private String animationUrls;
    private final String vopt;
    private final String iapId;
    private String iapPrice;
    private final String onClickUrl;
    private final String onClickDialogTitle;
    private final String onClickDialogText;
    private final String onClickDialogIcon;
    /**
     * Categories of this add-on keyed by category id; the unmarshaller passes a map of only the
     * ids that resolved, and the image downloader checks it for the drinks key.
     */
    private final transient Map<String, AddOnCategory> categoryMap;

    /**
     * Every new instance starts as NOT_BOUGHT; being transient, this is runtime status rather than
     * catalogue data.
     */
    private transient State state = State.NOT_BOUGHT;
    private transient Exception installError;
    private transient int installProgress;
    /**
     * Unlike the status fields above, oldHeight is not transient.
     */
    private int oldHeight;

    /**
     * Stores each argument directly, with no copying of the map or set and no validation; the
     * optional string fields may be null when the JSON lacked them.
     */
    public AddOn(String id, String animationFolder, String animationUrls, int buyAgainDiscount,
            Map<String, AddOnCategory> categoryMap, Set<String> conflictClasses, String description,
            String iconFolder, String iconUrl, String onClickUrl, String onClickDialogTitle,
            String onClickDialogText, String onClickDialogIcon,
            int position, String previewFolder, String previewOffUrl, String previewOnUrl,
            String thumbnailUrl, int price, int returnDiscount, int z, String backgrounds,
            String compatibleCharacters, String vopt, String iapId, String iapPrice) {

        this.id = id;
        this.buyAgainDiscount = buyAgainDiscount;
        this.categoryMap = categoryMap;
        this.conflictClasses = conflictClasses;
        this.description = description;
        this.position = position;
        this.previewFolder = previewFolder;
        this.iconFolder = iconFolder;
        this.animationFolder = animationFolder;
        this.previewOffUrl = previewOffUrl;
        this.previewOnUrl = previewOnUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.iconUrl = iconUrl;
        this.animationUrls = animationUrls;
        this.price = price;
        this.returnDiscount = returnDiscount;
        this.z = z;
        this.backgrounds = backgrounds;
        this.compatibleCharacters = compatibleCharacters;
        this.vopt = vopt;
        this.iapId = iapId;
        this.iapPrice = iapPrice;
        this.onClickUrl = onClickUrl;
        this.onClickDialogTitle = onClickDialogTitle;
        this.onClickDialogText = onClickDialogText;
        this.onClickDialogIcon = onClickDialogIcon;
    }

    /**
     * Returns price times returnDiscount percent, rounded to the nearest int by the float
     * Math.round: price 100 at 30 gives 30, and price 15 at 50 gives 7.5, which rounds up to 8.
     */
    public int calculateReturnPrice() {
        return Math.round(0.01f * price * returnDiscount);
    }

    public String getId() {
        return id;
    }

    public Set<String> getConflictClasses() {
        return conflictClasses;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }

    public int getReturnDiscount() {
        return returnDiscount;
    }

    public int getBuyAgainDiscount() {
        return buyAgainDiscount;
    }

    public int getPosition() {
        return position;
    }

    public int getZ() {
        return z;
    }

    public String getPreviewFolder() {
        return previewFolder;
    }

    public String getIconFolder() {
        return iconFolder;
    }

    public String getAnimationFolder() {
        return animationFolder;
    }

    public String getPreviewOffUrl() {
        return previewOffUrl;
    }

    public String getPreviewOnUrl() {
        return previewOnUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAnimationUrls() {
        return animationUrls;
    }

    public String getVopt() {
        return vopt;
    }

    public String getBackgrounds() {
        return backgrounds;
    }

    public String getCompatibleCharacters() {
        return compatibleCharacters;
    }

    public String getOnClickUrl() {
        return onClickUrl;
    }

    public String getOnClickDialogIcon() {
        return onClickDialogIcon;
    }

    public String getOnClickDialogText() {
        return onClickDialogText;
    }

    public String getOnClickDialogTitle() {
        return onClickDialogTitle;
    }

    public String getIapId() {
        return iapId;
    }

    public String getIapPrice() {
        return iapPrice;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPreviewFolder(String folder) {
        this.previewFolder = folder;
    }

    public void setIconFolder(String folder) {
        this.iconFolder = folder;
    }

    public void setAnimationFolder(String folder) {
        this.animationFolder = folder;
    }

    public void setPreviewOffUrl(String url) {
        this.previewOffUrl = url;
    }

    public void setPreviewOnUrl(String url) {
        this.previewOnUrl = url;
    }

    public void setThumbnailUrl(String url) {
        this.thumbnailUrl = url;
    }

    public void setIconUrl(String url) {
        this.iconUrl = url;
    }

    public void setAnimationUrls(String urls) {
        this.animationUrls = urls;
    }

    public void setIapPrice(String price) {
        this.iapPrice = price;
    }

    public void setZ(int z) {
        this.z = z;
    }

    /**
     * Returns the same map instance that was passed to the constructor.
     */
    public Map<String, AddOnCategory> getCategoryMap() {
        return categoryMap;
    }

    public int getInstallProgress() {
        return installProgress;
    }

    /**
     * Progress is stored as given; no range is enforced here.
     */
    public void setInstallProgress(int installProgress) {
        this.installProgress = installProgress;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Exception getInstallError() {
        return installError;
    }

    /**
     * Kept separate from state, so setting an error leaves state unchanged.
     */
    public void setInstallError(Exception installError) {
        this.installError = installError;
    }

    public void setOldHeight(int oldHeight) {
        this.oldHeight = oldHeight;

    }

    public int getOldHeight() {
        return oldHeight;
    }

    /**
     * Lists the catalogue fields only; categoryMap, state, installError, installProgress and
     * oldHeight are left out.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("AddOn [id=").append(id).append(", conflictClasses=")
                .append(conflictClasses).append(", description=").append(description)
                .append(", price=").append(price).append(", returnDiscount=")
                .append(returnDiscount).append(", buyAgainDiscount=").append(buyAgainDiscount)
                .append(", position=").append(position).append(", z=").append(z)
                .append(", previewFolder=").append(previewFolder).append(", iconFolder=")
                .append(iconFolder).append(", animationFolder=").append(animationFolder)
                .append(", previewOffUrl=").append(previewOffUrl).append(", previewOnUrl=")
                .append(previewOnUrl).append(", thumbnailUrl=").append(thumbnailUrl)
                .append(", iconUrl=").append(iconUrl).append(", animationUrls=")
                .append(animationUrls).append(", vopt=").append(vopt).append(", backgrounds=")
                .append(backgrounds).append(", compatibleCharacters=").append(compatibleCharacters)
                .append(", onClickUrl=").append(onClickUrl).append(", onClickDialogTitle=")
                .append(onClickDialogTitle).append(", onClickDialogText=").append(onClickDialogText)
                .append(", onClickDialogIcon=").append(onClickDialogIcon).append(", iapId=")
                .append(iapId).append(", iapPrice=").append(iapPrice).append("]");
        return builder.toString();
    }
}
