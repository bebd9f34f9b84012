/*
 * Holds the portal page URLs per instance: setInGamePortalConfig stores them, and each getter
 * returns its field, an empty string until that call.
 */
package games.h365.sdk.ingameportal;

// The page URLs of the in game portal
public class InGamePortalManager {
    private String transactionRecord = "";
    private String ads = "";
    private String announcement = "";
    private String notification = "";
    private String topUp = "";
    private String faq = "";
    private String onlineService = "";

    /**
     * A later call overwrites all seven stored URLs; a null argument is stored as null and
     * returned as null.
     */
    public void setInGamePortalConfig(String portalSetting, String transactionRecord, String ads, String announcement,
                                      String notification, String topUp, String faq, String onlineService, String mail) {
        this.transactionRecord = transactionRecord;
        this.ads = ads;
        this.announcement = announcement;
        this.notification = notification;
        this.topUp = topUp;
        this.faq = faq;
        this.onlineService = onlineService;
    }

    public String getTransactionRecordPageUrl() {
        return transactionRecord;
    }

    public String getAdsPageUrl() {
        return ads;
    }

    /**
     * The notice page is the announcement URL given to setInGamePortalConfig.
     */
    public String getNoticePageUrl() {
        return announcement;
    }

    public String getNotificationPageUrl() {
        return notification;
    }

    public String getTopUpPageUrl() {
        return topUp;
    }

    public String getFaqPageUrl() {
        return faq;
    }

    /**
     * The web site URL is the onlineService argument.
     */
    public String getWebSiteUrl() {
        return onlineService;
    }
}
