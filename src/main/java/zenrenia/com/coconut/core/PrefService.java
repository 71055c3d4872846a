/*
 * Wraps Android SharedPreferences as a process-wide singleton key-value store, and also keeps an
 * API key and secret encrypted with AES-GCM keys held in the Android Keystore. General settings
 * live in one preferences file and go through the typed put and get methods. Put, remove and clear
 * each commit at once unless edit() has opened a bulk batch; in that case writes gather in one
 * shared Editor until commit(). The key and secret are kept in two other files, written by
 * encrypt, read back by decrypt and wiped by clearApiStore.
 */
package zenrenia.com.coconut.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import zenrenia.com.coconut.CoconutApplication;

import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 안드로이드 SharedPreferences를 이용한 Key Value Store 구현체
 */
public class PrefService {

    private static final String PREF_NAME_SETTINGS = "zenrenia.com.coconut.pref";
    /**
     * CURRENCY and TROLL_CHANNEL are settings keys, while IV and ENC name the two entries stored
     * in each of the API key and API secret files.
     */
    public static class Key {
        public static final String CURRENCY = "currency";
        public static final String TROLL_CHANNEL = "trollChannel";

        public static final String IV = "KEY_IV";
        public static final String ENC = "KEY_ENC";
    }

    /**
     * Keystore aliases of the two AES keys; decrypt also uses them as the keys of its result map.
     */
    public static class Alias {
        public static final String KEY = "CoconutStore_key";
        public static final String SECRET = "CoconutStore_secret";
    }

    private static final String AndroidKeyStore = "AndroidKeyStore";
    private static final String PREF_NAME_API_KEY = "Coco_key";
    private static final String PREF_NAME_API_SECRET = "Coco_secret";
    private static final String AES_MODE = "AES/GCM/NoPadding";


    /**
     * Created lazily by init or instance; both are synchronized, so concurrent first calls build
     * only one instance.
     */
    private static PrefService service;
    private final SharedPreferences pref;
    private final SharedPreferences prefApiKey;
    private final SharedPreferences prefApiSecret;
    /**
     * Shared by doEdit and doCommit; null when no write is open, and kept across calls while
     * bulkUpdate is true.
     */
    private Editor editor;
    private boolean bulkUpdate = false;



    private PrefService(final Context context) {
        pref = context.getSharedPreferences(PREF_NAME_SETTINGS, Context.MODE_PRIVATE);
        prefApiKey = context.getSharedPreferences(PREF_NAME_API_KEY,  Context.MODE_PRIVATE);
        prefApiSecret = context.getSharedPreferences(PREF_NAME_API_SECRET, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the service; later calls, even with another Context, keep the
     * existing one.
     */
    public static synchronized void init(Context context) {
        if (service == null) {
            service = new PrefService(context);
        }
    }

    /**
     * Falls back to the application context when init was never called; calling init here works
     * because static synchronized methods share one reentrant class lock.
     */
    public static synchronized PrefService instance() {
        if (service == null) {
            init(CoconutApplication.getCoconutContext());
        }
        return service;
    }

    /*
     * get, put
     */
    public void put( String key, String val) {
        doEdit();
        editor.putString(key, val);
        doCommit();
    }

    public void put(String key, int val) {
        doEdit();
        editor.putInt( key, val);
        doCommit();
    }

    public void put(String key, boolean val) {
        doEdit();
        editor.putBoolean( key, val);
        doCommit();
    }

    public void put(String key, float val) {
        doEdit();
        editor.putFloat( key, val);
        doCommit();
    }

    /**
     * SharedPreferences has no double type, so the value is stored as its string form, e.g. 1.5 as
     * "1.5", which getDouble parses back.
     */
    public void put(String key, double val) {
        doEdit();
        editor.putString( key, String.valueOf( val) );
        doCommit();
    }

    public void put(String key, long val) {
        doEdit();
        editor.putLong( key, val);
        doCommit();
    }

    public String getString(String key, String defaultValue) {
        return pref.getString(key, defaultValue);
    }

    public String getString(String key) {
        return pref.getString(key, null);
    }

    public int getInt(String key) {
        return pref.getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        return pref.getInt(key, defaultValue);
    }

    public long getLong(String key) {
        return pref.getLong(key, 0);
    }

    public long getLong(String key, long defaultValue) {
        return pref.getLong(key, defaultValue);
    }

    public float getFloat(String key) {
        return pref.getFloat(key, 0);
    }

    public float getFloat(String key, float defaultValue) {
        return pref.getFloat(key, defaultValue);
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    /**
     * An absent key parses the default's own string, and unparsable text such as "abc" returns
     * defaultValue.
     */
    public double getDouble(String key, double defaultValue) {
        try {
            return Double.valueOf(pref.getString(key, String.valueOf( defaultValue) ));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return pref.getBoolean(key, defaultValue);
    }

    public boolean getBoolean(String key) {
        return pref.getBoolean(key, false);
    }

    /*
     * remove, clear
     */
    public void remove(String... key) {
        // All listed keys go into one editor, so outside a bulk batch they commit together; an
        // empty argument list commits an empty edit.
        doEdit();
        for (String k : key) {
            editor.remove(k);
        }
        doCommit();
    }

    public void clear() {
        doEdit();
        editor.clear();
        doCommit();
    }

    /**
     * Later put, remove and clear calls skip their own commit and share this editor until
     * commit(); calling edit() again replaces the editor and drops its uncommitted changes.
     */
    public void edit() {
        bulkUpdate = true;
        editor = pref.edit();
    }

    /**
     * Must follow edit(), whose editor it commits synchronously, then returns to per-call commits.
     */
    public void commit() {
        bulkUpdate = false;
        editor.commit();
        editor = null;
    }

    private void doEdit() {
        if (!bulkUpdate && editor == null) {
            editor = pref.edit();
        }
    }

    /**
     * Acts only outside a bulk batch, and nulls editor so the next single write opens a fresh one.
     */
    private void doCommit() {
        if (!bulkUpdate && editor != null) {
            editor.commit();
            editor = null;
        }
    }

    /**
     * Each call generates two new Keystore AES keys, one per alias, so it replaces earlier keys
     * and only values written by the latest call can be decrypted.
     */
    public void encrypt(String api_key, String api_secret) {
        try {
            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(Alias.KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            KeyGenParameterSpec keyGenParameterSpec2 = new KeyGenParameterSpec.Builder(Alias.SECRET, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();

            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);
            keyGenerator.init(keyGenParameterSpec);
            KeyGenerator keyGenerator2 = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStore);
            keyGenerator2.init(keyGenParameterSpec2);

            SecretKey key = keyGenerator.generateKey();
            Cipher cipher = Cipher.getInstance(AES_MODE);
            // No IV is given, so the cipher picks a random one, which must be saved with the
            // ciphertext for decryption.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            byte[] iv = cipher.getIV();
            byte[] enc = cipher.doFinal(api_key.getBytes("UTF-8"));

            String sIv = Base64.encodeToString(iv, Base64.DEFAULT);
            String sEnc = Base64.encodeToString(enc, Base64.DEFAULT);

            SecretKey secretKey = keyGenerator2.generateKey();
            Cipher cipher2 = Cipher.getInstance(AES_MODE);
            cipher2.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] iv2 = cipher2.getIV();
            byte[] enc2 = cipher2.doFinal(api_secret.getBytes("UTF-8"));

            String sIv2 = Base64.encodeToString(iv2, Base64.DEFAULT);
            String sEnc2 = Base64.encodeToString(enc2, Base64.DEFAULT);

            // Each IV and ciphertext pair is stored Base64-encoded in its own file under Key.IV
            // and Key.ENC; apply writes to disk asynchronously.
            Editor editor = prefApiKey.edit();
            editor.putString(Key.IV, sIv);
            editor.putString(Key.ENC, sEnc);
            editor.apply();
            Editor editor2 = prefApiSecret.edit();
            editor2.putString(Key.IV, sIv2);
            editor2.putString(Key.ENC, sEnc2);
            editor2.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the decrypted key under Alias.KEY and the secret under Alias.SECRET, or an empty map
     * when either keystore key is missing.
     */
    public HashMap<String, String> decrypt () {
        HashMap<String, String> temp = new HashMap<>();
        try {
            KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
            keyStore.load(null);

            Entry entry = keyStore.getEntry(Alias.KEY, null);
            Entry entry2 = keyStore.getEntry(Alias.SECRET, null);
            if (entry != null && entry2 != null) {
                Cipher cipher = Cipher.getInstance(AES_MODE);
                SecretKey key = ((KeyStore.SecretKeyEntry) entry).getSecretKey();

                String sIv = prefApiKey.getString(Key.IV, "");
                String sEnc = prefApiKey.getString(Key.ENC, "");
                byte[] iv = Base64.decode(sIv, Base64.DEFAULT);
                byte[] enc = Base64.decode(sEnc, Base64.DEFAULT);
                // 128 is the GCM tag length in bits; the IV must be the one encrypt saved with
                // this ciphertext.
                GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.DECRYPT_MODE, key, gcmParameterSpec);

                byte[] decodeApiKey = cipher.doFinal(enc);
                temp.put(Alias.KEY, new String(decodeApiKey, "UTF-8"));

                SecretKey key2 = ((KeyStore.SecretKeyEntry) entry2).getSecretKey();

                String sIv2 = prefApiSecret.getString(Key.IV, "");
                String sEnc2 = prefApiSecret.getString(Key.ENC, "");
                byte[] iv2 = Base64.decode(sIv2, Base64.DEFAULT);
                byte[] enc2 = Base64.decode(sEnc2, Base64.DEFAULT);

                GCMParameterSpec gcmParameterSpec2 = new GCMParameterSpec(128, iv2);
                cipher.init(Cipher.DECRYPT_MODE, key2, gcmParameterSpec2);

                byte[] decodeApiSecret = cipher.doFinal(enc2);
                temp.put(Alias.SECRET, new String(decodeApiSecret, "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing means a failure on the secret does not return the key alone: callers get
            // both values or none.
            temp.clear();
        }
        return temp;
    }

    /**
     * Removes the stored IVs and ciphertexts from both files asynchronously; the keystore keys are
     * left in place.
     */
    public void clearApiStore () {
        Editor editor = prefApiKey.edit();
        editor.clear();
        editor.apply();
        Editor editor2 = prefApiSecret.edit();
        editor2.clear();
        editor2.apply();
    }
}
