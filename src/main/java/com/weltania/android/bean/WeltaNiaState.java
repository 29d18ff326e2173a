package com.weltania.android.bean;

/**
 * What the channel's results have recorded, for the game to read.
 */
public class WeltaNiaState {
    private String cpsSdkCode;
    private String platformCode;
    /**
     * The channel sets this only to true, in onInitSuccess; nothing in it resets the flag.
     */
    private boolean initialized;
    /**
     * Null means no logged-in user: login and switch successes set it, while login failure and
     * logout success clear it.
     */
    private String uid;
    private boolean roleUploaded;

    public String getCpsSdkCode() {
        return cpsSdkCode;
    }

    public void setCpsSdkCode(String cpsSdkCode) {
        this.cpsSdkCode = cpsSdkCode;
    }

    public String getPlatformCode() {
        return platformCode;
    }

    public void setPlatformCode(String platformCode) {
        this.platformCode = platformCode;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isRoleUploaded() {
        return roleUploaded;
    }

    public void setRoleUploaded(boolean roleUploaded) {
        this.roleUploaded = roleUploaded;
    }

    @Override
    public String toString() {
        // Null fields print as "null".
        return "WeltaNiaState{cpsSdkCode=" + cpsSdkCode + ", platformCode=" + platformCode + ", initialized=" + initialized
                + ", uid=" + uid + ", roleUploaded=" + roleUploaded + "}";
    }
}
