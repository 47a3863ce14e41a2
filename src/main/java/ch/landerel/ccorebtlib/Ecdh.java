/*
 * Performs an elliptic-curve Diffie-Hellman exchange with a peer and derives a session key from
 * it. The constructor creates a 256-bit EC key pair and keeps our public key both X.509-encoded
 * and as a 64-byte raw X||Y array. generateDerivedKey puts a fixed prefix before the peer's raw
 * key to make an X.509 key, agrees a shared secret with our private key, and hashes the secret
 * followed by both public keys in sorted order with SHA-256. The secret and the derived key are
 * stored in fields for the getters, which stay null until generateDerivedKey sets them.
 */
package ch.landerel.ccorebtlib;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyAgreement;

class Ecdh {

    final String TAG = "Ecdh";

    Logger logger = Logger.getDefault();

    /**
     * One key pair per instance, made once in the constructor and used for every key agreement.
     */
    private KeyPair kp;

    /**
     * X.509 encoding of our public key, as returned by getEncoded.
     */
    private byte[] ourPk = null;

    /**
     * X coordinate in bytes 0–31 and Y in bytes 32–63.
     */
    private byte[] ourPkCCoreFormat = null;

    private byte[] sharedSecret = null;

    /**
     * 32-byte SHA-256 output of the last successful derivation.
     */
    private byte[] derivedKey = null;

    // ---------------------------------------------------------------------------------------------

    Ecdh() {

        KeyPairGenerator kpg = null;
        try {
            kpg = KeyPairGenerator.getInstance("EC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (kpg != null) {

            // Requests a 256-bit key size from the EC generator.
            kpg.initialize(256);
            kp = kpg.generateKeyPair();
        }

        ourPk = kp.getPublic().getEncoded();

        ECPrivateKey localPk = (ECPrivateKey) kp.getPrivate();
        ECPublicKey localPub = (ECPublicKey) kp.getPublic();

        byte[] d = localPk.getS().toByteArray();
        // BigInteger.toByteArray gives minimal two's complement, so a coordinate whose top bit is
        // set comes out as 33 bytes led by 0x00; the 33-byte case copies from index 1 to drop that
        // byte.
        byte[] x = localPub.getW().getAffineX().toByteArray();
        byte[] y = localPub.getW().getAffineY().toByteArray();

        // raw X || Y, dropping a leading sign byte if present
        ourPkCCoreFormat = new byte[64];

        if (x.length == 32)
            System.arraycopy(x, 0, ourPkCCoreFormat, 0, 32);
        else if (x.length == 33)
            System.arraycopy(x, 1, ourPkCCoreFormat, 0, 32);

        if (y.length == 32)
            System.arraycopy(y, 0, ourPkCCoreFormat, 32, 32);
        else if (y.length == 33)
            System.arraycopy(y, 1, ourPkCCoreFormat, 32, 32);


        logger.i(TAG, "Our PublicKey:\n" + CCoreBtService.bytesToHex(ourPk));
    }

    // ---------------------------------------------------------------------------------------------

    public byte[] generateDerivedKey(byte[] otherPk) {

        logger.i(TAG, "Other PublicKey:\n" + CCoreBtService.bytesToHex(otherPk));

        // X.509 SubjectPublicKeyInfo prefix for an uncompressed P-256 point
        byte[] defaultHeader = new byte[]{
                0x30,
                0x59,
                0x30,
                0x13,
                0x06,
                0x07,
                0x2a,
                (byte) 0x86,
                0x48,
                (byte) 0xce,
                0x3d,
                0x02,
                0x01,
                0x06,
                0x08,
                0x2a,
                (byte) 0x86,
                0x48,
                (byte) 0xce,
                0x3d,
                0x03,
                0x01,
                0x07,
                0x03,
                0x42,
                0x00,
                0x04};

        // The peer's key bytes are appended unchanged after the prefix.
        byte[] newOtherPk = new byte[otherPk.length + defaultHeader.length];

        System.arraycopy(defaultHeader, 0, newOtherPk, 0, defaultHeader.length);
        System.arraycopy(otherPk, 0, newOtherPk, defaultHeader.length, otherPk.length);

        logger.i(TAG, "Other PublicKeyWithHeader:\n" + CCoreBtService.bytesToHex(newOtherPk));

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(newOtherPk);
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("EC");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        PublicKey publicKey = null;
        if (keyFactory != null) {
            try {
                // generatePublic throws for bytes that do not form a valid encoded key, and
                // publicKey then stays null.
                publicKey = keyFactory.generatePublic(x509KeySpec);
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        }

        KeyAgreement ka = null;
        try {
            ka = KeyAgreement.getInstance("ECDH");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (ka != null) {
            try {
                // Our private key starts the agreement; doPhase with lastPhase true completes it
                // in one step, as there are only two parties.
                ka.init(kp.getPrivate());
                ka.doPhase(publicKey, true);
            } catch (InvalidKeyException e) {
                // No key agreement with a key that is missing or not on the curve.
                e.printStackTrace();
                // Returning here leaves sharedSecret and derivedKey as they were after any earlier
                // call.
                return null;
            }
        }

        // Starts from an empty array so the digest input is defined even without a KeyAgreement.
        sharedSecret = new byte[]{};
        if (ka != null) sharedSecret = ka.generateSecret();

        MessageDigest shaDigest = null;
        try {
            shaDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (shaDigest != null) shaDigest.update(sharedSecret);

        // both public keys are hashed in sorted order so both sides derive the same key
        List<ByteBuffer> byteBuffers = Arrays.asList(ByteBuffer.wrap(ourPk), ByteBuffer.wrap(otherPk));
        // ByteBuffer.compareTo compares the remaining bytes one by one as signed values, and a
        // buffer that is a prefix of the other sorts first.
        Collections.sort(byteBuffers);

        if (shaDigest != null) {
            // Hash input order is secret, then the smaller key, then the larger; each
            // update(ByteBuffer) consumes the buffer's remaining bytes.
            shaDigest.update(byteBuffers.get(0));
            shaDigest.update(byteBuffers.get(1));
            derivedKey = shaDigest.digest();
        }

        return derivedKey;
    }

    // ---------------------------------------------------------------------------------------------

    byte[] getPublicKey() {
        // Returns the stored array itself, so changes made by a caller change this object's key
        // bytes.
        return ourPk;
    }

    // ---------------------------------------------------------------------------------------------

    byte[] getPublicKeyCCoreFormat() {
        return ourPkCCoreFormat;
    }

    // ---------------------------------------------------------------------------------------------

    byte[] getSharedSecret() {
        return sharedSecret;
    }

    // ---------------------------------------------------------------------------------------------

    byte[] getDerivedKey() {
        return derivedKey;
    }

}
