package cn.ixnofen.android;

import android.content.Context;

import java.util.function.Consumer;

final class EgoBleProvisioningFactory {
    private EgoBleProvisioningFactory() {
    }

    /**
     * Always builds SelvalixEgoBleProvisioning and passes the recovery listener through unchanged.
     */
    static EgoBleProvisioning create(Context context, Consumer<String> recoveryListener) {
        return new SelvalixEgoBleProvisioning(context, recoveryListener);
    }
}
