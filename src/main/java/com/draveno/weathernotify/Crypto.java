/*
 * Encrypts a string with AES in CBC mode with PKCS5 padding, using the key and IV held in
 * AppConfig, and returns the ciphertext bytes, or null when any step of setup or encryption
 * throws.
 */
package com.draveno.weathernotify;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto
{
    @SuppressLint("TrulyRandom")
    public static byte[] encrypt(String plainText) {
        SecretKeySpec key;
        byte[] encrypted = null;
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            IvParameterSpec ivSpec = new IvParameterSpec(AppConfig.aesIv);
            key = new SecretKeySpec(AppConfig.aesKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            // getBytes encodes the text with the platform's default charset before encryption.
            encrypted = cipher.doFinal(plainText.getBytes());
        }
        catch(Exception ex)
        {
            System.out.println("[Exception]:"+ex.getMessage());
        }
        return encrypted;
    }
}
