/*
 * Puts int, long, boolean and String access on top of a key store that keeps only strings. Loads
 * parse the stored text and fall back to the default, and saves convert values with
 * String.valueOf. Subclasses supply loadKey, saveKey, removeKey and commit.
 */
package com.nornevik.lib.sharepreference;

// Typed values over a store that keeps every value as a String; subclasses supply the store.
public abstract class AbstractSharePreference {

    protected abstract String loadKey(String key);

    protected abstract void saveKey(String key, String value);

    protected abstract void removeKey(String key);

    public abstract boolean commit();

    protected String loadStringKey(String key, String defValue) {
        String value = loadKey(key);
        return value == null ? defValue : value;
    }

    protected int loadIntKey(String key, int defValue) {
        try {
            // A missing key passes null, which parseInt also rejects with NumberFormatException.
            // Missing, non-numeric and out-of-range text such as "2147483648" all give defValue.
            return Integer.parseInt(loadKey(key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    protected long loadLongKey(String key, long defValue) {
        try {
            return Long.parseLong(loadKey(key));
        } catch (NumberFormatException e) {
            return defValue;
        }
    }

    protected boolean loadBooleanKey(String key, boolean defValue) {
        String value = loadKey(key);
        // Only "true", in any case, reads as true; "yes" or "1" read as false, and only a missing
        // key gives defValue.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    /**
     * A null value drops the key.
     */
    protected void saveStringKey(String key, String value) {
        saveKey(key, value);
    }

    protected void saveIntKey(String key, int value) {
        // Stored in decimal, e.g. -5 becomes "-5", which loadIntKey reads back unchanged.
        saveKey(key, String.valueOf(value));
    }

    protected void saveLongKey(String key, long value) {
        saveKey(key, String.valueOf(value));
    }

    protected void saveBooleanKey(String key, boolean value) {
        saveKey(key, String.valueOf(value));
    }
}
