/* Stand-in for the EGO camera's BLE library OrbBle: an empty library to load; the simulated device lives in orbble_jni.c. */
const char orbble_stand_in[] = "OrbBle stand-in";
