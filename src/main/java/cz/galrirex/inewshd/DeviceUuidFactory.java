/*
 * Gives every instance the same per-install UUID: the first constructor call reads it from private
 * preferences, or creates and stores it there, and later calls only read the static field.
 */
package cz.galrirex.inewshd;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random id made on first use and kept in the app's preferences, so it stays the same for the
 * life of the install (a new install gets a new one). It identifies no hardware.
 */
public class DeviceUuidFactory {

	static final String PREFS_FILE = "device_id";
	static final String PREFS_DEVICE_ID = "device_id";

	private static volatile UUID uuid;

	public DeviceUuidFactory(Context ctx) {
		// Double-checked locking: the unlocked check skips the lock once the id is set, and the
		// locked check stops two threads from both finding the preference empty.
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id == null) {
						id = UUID.randomUUID().toString();
						// commit, not apply: two jobs starting together must not make two ids
						prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
					}
					uuid = UUID.fromString(id);
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
