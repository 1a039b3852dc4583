/*
 * Stores one JSON profile encrypted with AES-256-GCM under an Android Keystore key, in a no-backup
 * file written through AtomicFile. save creates the key on first use and writes a version byte,
 * the IV and the ciphertext. load reverses this but never creates a key, so a missing key surfaces
 * as an error instead of an empty profile. erase removes the file and the key; the next save then
 * enrols a fresh key.
 */
package au.com.syvevan.homecompanion;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import au.com.syvevan.homecompanion.core.Transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Per-install AES-GCM key in Android Keystore wraps a private file. */
final class Vault {
    private static final String ALIAS = "asg.home.companion.vault.v1";
    /** Versioned authenticated context binds ciphertext to this app/profile format. */
    private static final byte[] AAD = "ASG-HOME-COMPANION-CONFIG-1".getBytes(StandardCharsets.UTF_8);
    private final AtomicFile file;

    Vault(Context context) {
        // The no-backup directory keeps the ciphertext out of auto-backup, because the Keystore
        // key it needs is not restored with backups.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "profile.enc"));
    }

    /**
     * create is true only from save. When it is false, a missing alias throws instead of
     * generating a new key that could never decrypt the existing file.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            if (!create) {
                throw new IOException(
                        "The saved profile's encryption key is unavailable. Reset explicitly to re-enrol.");
            }
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256).setRandomizedEncryptionRequired(true).build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    synchronized JSONObject load() throws Exception {
        // AtomicFile.openRead falls back to the ".bak" file left by an interrupted write, so
        // either file counts as a saved profile. With neither, an empty profile is returned.
        if (!file.getBaseFile().exists()
                && !new File(file.getBaseFile().getPath() + ".bak").exists()) return new JSONObject();
        byte[] data;
        try (InputStream in = file.openRead()) { data = Transport.readBounded(in, 1_048_576); }
        // 29 bytes is the smallest valid file: 1 version byte, a 12-byte IV and a 16-byte GCM tag
        // over empty plaintext. A shorter or oversized file, or a version other than 1, throws and
        // leaves the file in place.
        if (data.length < 29 || data.length > 1_048_576 || data[0] != 1) {
            throw new IOException("Unsupported or damaged profile; not erased.");
        }
        byte[] iv = Arrays.copyOfRange(data, 1, 13);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A tampered file or a different AAD fails the GCM tag check in doFinal, which throws
        // instead of returning data.
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128, iv));
        cipher.updateAAD(AAD);
        JSONObject profile = new JSONObject(new String(
                cipher.doFinal(data, 13, data.length - 13), StandardCharsets.UTF_8));
        // A missing schema counts as 1. Any other value is rejected so this build never misreads a
        // newer profile.
        if (profile.optInt("schema", 1) != 1) {
            throw new IOException("Newer profile schema; use the newer app. Profile not erased.");
        }
        return profile;
    }

    synchronized void save(JSONObject profile) throws Exception {
        // This mutates the caller's object, so the stored JSON always carries schema 1.
        profile.put("schema", 1);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(AAD);
        byte[] ciphertext = cipher.doFinal(profile.toString().getBytes(StandardCharsets.UTF_8));
        FileOutputStream write = null;
        try {
            write = file.startWrite();
            // The layout matches what load expects: version byte 1, the IV the cipher generated,
            // then the ciphertext with its tag appended.
            write.write(1); write.write(cipher.getIV()); write.write(ciphertext);
            file.finishWrite(write);
        } catch (Exception e) {
            // failWrite discards the partial new file and keeps the previous profile, and the
            // exception is still rethrown.
            if (write != null) file.failWrite(write);
            throw e;
        }
    }

    synchronized void erase() throws Exception {
        // The key is deleted after the file. A later load then finds no file and returns an empty
        // profile instead of a key error.
        file.delete();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
    }
}
