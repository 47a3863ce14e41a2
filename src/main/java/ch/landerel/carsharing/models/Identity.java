package ch.landerel.carsharing.models;

/**
 * Holds name, user id and app key.
 */
@SuppressWarnings("unused")
public class Identity {
    private String name;
    private String userId;
    private String appKey;

    /**
     * Values are kept exactly as passed; nothing here rejects null, so any getter can return null.
     */
    public Identity(String name, String userId, String appKey) {
        this.name = name;
        this.userId = userId;
        this.appKey = appKey;
    }

    /**
     * @return The name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The user id.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return The app key.
     */
    public String getAppKey() {
        return appKey;
    }
}
