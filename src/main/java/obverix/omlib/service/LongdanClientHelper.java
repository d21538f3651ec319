/*
 * Builds and holds the single process-wide LongdanClient, assembling its inputs from the Android
 * environment and the local database. getInstance creates the client lazily and resetInstance
 * replaces it, both under LongdanClient.sharedLock, so callers never see a half-built client.
 * Device identity comes from row 1 of the device table. On first run a fresh key is generated and
 * that row is seeded with sync bounds reaching back SYNC_WINDOW_MS. Version and platform data are
 * read again from Build, the package manager and the storage state each time a client is built.
 */
package obverix.omlib.service;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import obverix.longdan.net.ClientDeviceInfo;
import obverix.longdan.net.ClientVersionInfo;
import obverix.omlib.client.LongdanClient;
import obverix.omlib.client.PlatformConfiguration;
import obverix.omlib.client.interfaces.NotificationProvider;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.entity.OMDevice;
import obverix.support.bytes.ByteArrayWiper;
import obverix.imaging.Logger;

public class LongdanClientHelper {
    /**
     * 14 days in milliseconds: 14 * 24 * 60 * 60 * 1000 = 1,209,600,000, which fits in an int
     * (limit 2,147,483,647); a window of 25 days or more would overflow.
     */
    public static final int SYNC_WINDOW_MS = 14 * 24 * 60 * 60 * 1000; 

	/**
	 * Shared by every caller; it is only read or replaced while holding LongdanClient.sharedLock.
	 */
	private static LongdanClient clientInstance;
    /**
     * Overwritten by each loadDeviceInfo call, so it reflects the most recently built client.
     */
    private static ClientDeviceInfo deviceInfo;

	/**
	 * Returns the existing client, building one with no prior state on the first call.
	 */
	public static LongdanClient getInstance(Context c) {
		synchronized (LongdanClient.sharedLock) {
            if (clientInstance == null) {
				resetInstance(c, null);
			}
			return clientInstance;
		}
	}

	/**
	 * Builds a fresh client from current device, version and platform data. When oldClient is
	 * given, its state is copied into the new client before the old one is disposed, so loadState
	 * must run first.
	 */
	public static LongdanClient resetInstance(Context c, LongdanClient oldClient) {
		synchronized (LongdanClient.sharedLock) {
			clientInstance = new LongdanClient(c, buildPlatformConfiguration(c), buildVersionInfo(c),
                    loadDeviceInfo(c), createNotificationProvider(c));
			if (oldClient != null) {
				clientInstance.loadState(oldClient);
				oldClient.dispose();
			}
		    return clientInstance;
		}
	}

    /**
     * Reads the device record with id 1; seeding uses the same fixed id, so only that one row is
     * looked up or written here.
     */
    private static ClientDeviceInfo loadDeviceInfo(Context c) {
        OMSQLiteHelper helper = OMSQLiteHelper.getInstance(c);
        OMDevice sqlDevice = helper.getObjectById(OMDevice.class, 1L);
        deviceInfo = new ClientDeviceInfo();
        if (sqlDevice != null) {
            deviceInfo.devicePrivateKey = sqlDevice.deviceKey;
            deviceInfo.appId = sqlDevice.appId;
            if (sqlDevice.scopes != null) {
                // Scopes are stored as one comma-joined string, e.g. "a,b" becomes {"a", "b"}; a
                // null column leaves scopes unset.
                deviceInfo.scopes = sqlDevice.scopes.split(",");
            }
            deviceInfo.account = sqlDevice.account;
            deviceInfo.cluster = sqlDevice.cluster;
            deviceInfo.initialInstallTime = sqlDevice.initialInstallTime;
    	} else {
    		try {
				deviceInfo.devicePrivateKey = generateDeviceKey();
			} catch (NoSuchAlgorithmException e) {
				// Rethrown unchecked because no device can be set up without a key.
				throw new IllegalStateException("Missing critical hash function");
			}
            // seed the device table - everything back to two weeks is synced.
            deviceInfo.initialInstallTime = System.currentTimeMillis();
            // Sync bounds are stored multiplied by 1000, so a millisecond time T becomes T * 1000,
            // i.e. microseconds. Start is 0, and split and end both sit at the earliest point of
            // the window.
            long earliest = System.currentTimeMillis() - SYNC_WINDOW_MS;
            OMDevice device = new OMDevice();
            device.id = 1l;
            device.feedSyncStart = 0;
            device.feedSyncSplit = earliest * 1000;
            device.feedSyncEnd = earliest * 1000;
            device.deviceKey = deviceInfo.devicePrivateKey;
            device.initialInstallTime = deviceInfo.initialInstallTime;
            helper.insertObject(device);
    	}
        return deviceInfo;
    }

    private static NotificationProvider createNotificationProvider(Context c) {
        return new OmlibContentProvider.ContentNotificationProvider(c);
    }

    /**
     * Hashes 128 SecureRandom bytes with SHA-256, giving a 32-byte key; the raw random buffer is
     * wiped before returning, so only the digest survives.
     */
    public static byte[] generateDeviceKey() throws NoSuchAlgorithmException {
        SecureRandom rand = new SecureRandom();
        byte[] temp = new byte[128];
        rand.nextBytes(temp);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(temp);
        byte[] digest = md.digest();
        ByteArrayWiper.wipe(temp);
        return digest;
    }

    /**
     * Builds a {@link ClientVersionInfo} for {@code c}. 
     */
    static ClientVersionInfo buildVersionInfo(Context c) {
        ClientVersionInfo vi = new ClientVersionInfo();
        vi.Model = Build.MODEL;
        vi.OsVersion = Build.VERSION.RELEASE;
        vi.Manufacturer = Build.MANUFACTURER;    
        // Only the language part is kept, e.g. "en" rather than a full tag with a region.
        vi.Locale = Locale.getDefault().getLanguage();
        vi.PackageId = c.getPackageName();
        vi.OmlibVersion = 0;
        try {
            // If the own-package lookup fails, the error is logged and PackageVersion is left
            // unset rather than failing client creation.
            vi.PackageVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Omlib", "Failed to look up our own package info!", e);
        }
        return vi;
    }

    /**
     * Assemble configuration info for the platform that the client is running on.
     *
     * @param c a Context
     */
    static PlatformConfiguration buildPlatformConfiguration(Context c) {
        PlatformConfiguration pc = new PlatformConfiguration();
        File extCache = c.getExternalCacheDir();
        // Falls back to the private app directory "omlib" when there is no external cache dir or
        // external storage is not mounted, so dataPath is set on either branch.
        if (extCache == null || !isExternalStorageMounted()) {
            pc.dataPath = c.getDir("omlib", Context.MODE_PRIVATE).getAbsolutePath();
        } else {
            pc.dataPath = extCache.getAbsolutePath();
        }
        return pc;
    }

    static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
