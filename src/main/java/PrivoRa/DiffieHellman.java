/*
 * Runs a two-party Diffie-Hellman exchange through the JCA, using the BCFIPS provider for every
 * algorithm. generateKeyPair turns the group values p and g into a fresh key pair and returns its
 * raw numbers. computeSecret rebuilds keys from those numbers and the peer's public value, then
 * derives the shared secret. A caller keeps x from the first call and passes it, with the same p
 * and g, to the second call. Any failure is rethrown as CryptoException, carrying only the message
 * text.
 */
package PrivoRa;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DiffieHellman {
    public static BigInteger[] generateKeyPair(BigInteger g, BigInteger p, int length) throws CryptoException {
        try {
            // The length is divided by 8 before use, so a length of 2048 passes 256.
            DHParameterSpec params = new DHParameterSpec(p, g, length / 8);

            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH", "BCFIPS");
            keyGen.initialize(params, SecureRandom.getInstance("DEFAULT", "BCFIPS"));

            KeyPair keyPair = keyGen.generateKeyPair();

            BigInteger x = ((DHPrivateKey) keyPair.getPrivate()).getX();
            BigInteger y = ((DHPublicKey) keyPair.getPublic()).getY();
            // Index 0 holds the private value x, and index 1 holds the public value y, which is
            // sent to the peer.
            return new BigInteger[] { x, y };
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }

    public static byte[] computeSecret(BigInteger otherY, BigInteger x, BigInteger p, BigInteger g) throws CryptoException {
        try {
            // The key specs take (value, p, g), while generateKeyPair takes g before p.
            DHPublicKeySpec otherPKSpec = new DHPublicKeySpec(otherY, p, g);
            DHPrivateKeySpec privateKeySpec = new DHPrivateKeySpec(x, p, g);

            KeyFactory keyFactory = KeyFactory.getInstance("DH", "BCFIPS");
            PublicKey otherPK = keyFactory.generatePublic(otherPKSpec);
            PrivateKey privateKey = keyFactory.generatePrivate(privateKeySpec);

            KeyAgreement ka = KeyAgreement.getInstance("DH","BCFIPS");
            ka.init(privateKey);
            // The lastPhase argument is true because a two-party exchange has exactly one phase.
            ka.doPhase(otherPK, true);

            return ka.generateSecret();
        } catch (Exception e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
