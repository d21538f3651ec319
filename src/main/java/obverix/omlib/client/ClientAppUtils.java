/*
 * Stores and reads key-value settings as OMSetting rows in the client database, one typed value
 * per row. Getters look a row up by key through the client's database helper and fall back to a
 * caller default. setSetting runs the write on the database thread and waits. The write inserts a
 * new row or updates the existing one, after applyValue has reset every typed field and filled the
 * one matching the value's runtime type.
 */
package obverix.omlib.client;

import obverix.omlib.db.DatabaseRunnable;
import obverix.omlib.db.OMSQLiteHelper;
import obverix.omlib.db.PostCommit;
import obverix.omlib.db.entity.OMSetting;

/**
 * A helper access object for reading and writing settings
 * stored in the client database.
 */
public class ClientAppUtils {

    /**
     * Client that supplies both the database helper used by the getters and the database thread
     * used for writes.
     */
    final LongdanClient mClient;

    ClientAppUtils(LongdanClient longdanClient) {
        mClient = longdanClient;
    }

    /**
     * Returns the default both when no row exists and when the row's boolean field is null, for
     * example a key last stored as a String.
     */
    public Boolean getBooleanSetting(String key, Boolean defaultValue) {
        Boolean rv = defaultValue;
        OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        if(setting != null && setting.booleanValue != null) {
            rv = setting.booleanValue;
        }
        return rv;
    }

    public byte[] getByteArraySetting(String key) {
        OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        byte[] rv = null;
        if(setting != null) {
            rv = setting.byteArrayValue;
        }
        return rv;
    }

    /**
     * The default applies only when no row exists; an existing row holding another type, such as
     * an Integer, yields null here.
     */
    public String getStringSetting(String key, String defaultValue) {
        String rv = defaultValue;
        OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        if(setting != null) {
            rv = setting.stringValue;
        }
        return rv;
    }

    /**
     * As with strings, a row written with a Long returns null rather than the default.
     */
    public Integer getIntegerSetting(String key, Integer defaultValue) {
        Integer rv = defaultValue;
        OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        if(setting != null) {
            rv = setting.integerValue;
        }
        return rv;
    }

    public Long getLongSetting(String key, Long defaultValue) {
        Long rv = defaultValue;
        OMSetting setting = mClient.getDbHelper().getObjectByKey(OMSetting.class, key);
        if(setting != null) {
            rv = setting.longValue;
        }
        return rv;
    }

    /**
     * Blocks the caller until setSettingOnDbThread has finished on the database thread.
     */
    public void setSetting(final String key, final Object value) {
        mClient.runOnDbThreadAndWait(new DatabaseRunnable() {
            @Override
            public void run(OMSQLiteHelper helper, PostCommit commit) {
                setSettingOnDbThread(helper, commit, key, value);
            }
        });
    }

    /**
     * Expects to run on the database thread with that thread's helper; inserts only when no row
     * has this key, otherwise overwrites it.
     */
    public void setSettingOnDbThread(OMSQLiteHelper helper, PostCommit commit, String key, Object value) {
        OMSetting setting = helper.getObjectByKey(OMSetting.class, key);
        if(setting == null) {
            setting = new OMSetting();
            setting.key = key;
            applyValue(setting, value);
            helper.insertObject(setting);
        } else {
            applyValue(setting, value);
            helper.updateObject(setting);
        }
    }

    private void applyValue(OMSetting setting, Object value) {

        // clear all stored values
        setting.stringValue = null;
        setting.booleanValue = null;
        setting.integerValue = null;
        setting.longValue = null;
        setting.byteArrayValue = null;

        // A null value leaves all fields cleared, and so does a type outside these five, such as
        // Double.
        if(value != null) {
            if (value instanceof String) {
                setting.stringValue = (String) value;
            } else if (value instanceof Boolean) {
                setting.booleanValue = (Boolean) value;
            } else if (value instanceof Integer) {
                setting.integerValue = (Integer) value;
            } else if (value instanceof Long) {
                setting.longValue = (Long) value;
            } else if (value instanceof byte[]) {
                setting.byteArrayValue = (byte[]) value;
            }
        }
    }
}
