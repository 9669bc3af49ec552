/*
 * Maps a model code to its drawable by exact, case-sensitive match, returning 0 for unknown codes;
 * a null code throws, as switching on a null String does.
 */
package cn.ixnofen.android;

final class DeviceModelImages {
    private DeviceModelImages() {
    }

    static int resource(String modelCode) {
        switch (modelCode) {
            case "SELVALIX-EGO-2":
                return R.drawable.device_selvalix_ego_dual;
            case "SELVALIX-EGO-4":
                return R.drawable.device_selvalix_ego_quad;
            case "AperData-EGO-4":
                return R.drawable.device_aperdata_ego_quad;
            default:
                return 0;
        }
    }
}
