package com.weltania.android.bean;

/**
 * A payment order; productPrice is in cents.
 */
public class WeltaNiaPay {
    private String roleId;
    private String roleName;
    private String serverName;
    /**
     * Whole cents held as a string, so 6.00 is "600"; every field stays null until its setter
     * runs.
     */
    private String productPrice;
    private String orderNum;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(String productPrice) {
        // The value is stored as given, with no check that it is a number.
        this.productPrice = productPrice;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }
}
