/*
 * Creates a PKCS12 key store holding one 2048-bit RSA key pair by running the keytool program of
 * the running JDK. The alias and CN are both the given name, and a non-zero exit status raises an
 * exception instead of returning a file.
 */
package de.melrobex.STPad.api;

import java.io.File;

/** Makes RSA key material for the tests with the JDK's keytool. */
final class KeyTool {
    /**
     * Must equal the store and key password passed to keytool below, because the tests open the
     * store and its key with this array.
     */
    static final char[] PASSWORD = "secret".toCharArray();

    static File keyStore(File dir, String name) throws Exception {
        File store = new File(dir, name + ".p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
                "-alias", name, "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return store;
    }

    private KeyTool() {
    }
}
