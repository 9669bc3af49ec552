/*
 * Lists two device models with a code, display name and USB product id, and finds a model by code
 * or by USB vendor and product id, returning null when none matches.
 */
package cn.ixnofen.android;

enum SelvalixEgoModel {
    DUAL("SELVALIX-EGO-2", "奥比中光双目 EGO", 0x1201),
    QUAD("SELVALIX-EGO-4", "奥比中光四目 EGO", 0x1204);

    final String code;
    final String name;
    private final int productId;

    SelvalixEgoModel(String code, String name, int productId) {
        this.code = code;
        this.name = name;
        this.productId = productId;
    }

    static SelvalixEgoModel fromCode(String code) {
        for (SelvalixEgoModel model : values()) {
            if (model.code.equals(code)) return model;
        }
        return null;
    }

    static SelvalixEgoModel fromUsb(int vendorId, int productId) {
        // Other vendor ids return null before any product id is compared.
        if (vendorId != 0x2bc5) return null;
        for (SelvalixEgoModel model : values()) {
            if (model.productId == productId) return model;
        }
        return null;
    }
}
