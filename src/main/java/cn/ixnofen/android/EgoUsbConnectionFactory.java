package cn.ixnofen.android;

import android.content.Context;
import android.os.Build;

final class EgoUsbConnectionFactory {

    private EgoUsbConnectionFactory() { }

    static EgoUsbConnection create(Context context) {
        // Only ARM ABIs get the Selvalix connection. It holds the application context, not an
        // Activity.
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)) {
                return new SelvalixEgoUsbConnection(context.getApplicationContext());
            }
        }
        return EgoUsbConnection.unavailable();
    }
}
