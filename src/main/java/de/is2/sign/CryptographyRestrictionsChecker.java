/*
 * At startup, lifts the JVM's JCE cryptography limits by reflection when devMode is set. Otherwise
 * it only checks whether the limits are already lifted, and fails bean creation with an
 * IllegalStateException if they are not. postCtr passes devMode to the private worker, while the
 * public no-argument method always forces removal. Removal first uses the named JCE internal
 * classes and falls back to a second set of short internal names when JceSecurity is missing; any
 * other reflection failure is only logged as a warning. The check compares the largest AES key
 * length the policy allows with Integer.MAX_VALUE.
 */
package de.is2.sign;

import de.is2.sign.service.Log;

import java.lang.reflect.Field;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Entfernt im devMode die Cryptography Restrictions per Reflection. Ansonsten wird geprüft, ob die Restrictions
 * aufgehoben sind; falls nicht, wird die Anwendung angehalten.
 *
 */
@Component
@Scope("singleton")
public class CryptographyRestrictionsChecker {
    @Value("${devMode}")
    private boolean devMode;

    @PostConstruct
    private void postCtr() {
        // Runs once after injection, so devMode is already set; in non-dev mode an exception here
        // stops creation of this bean and with it the context.
        removeCryptographyRestrictions(devMode);
    }

    /**
     * Usable without a Spring context, and always takes the removal path whatever devMode says.
     */
    public static void removeCryptographyRestrictions() {
        removeCryptographyRestrictions(true);
    }

    /**
     * Entfernt die Cryptography Restrictions, wenn enforce gesetzt ist; sonst wird nur geprüft, ob sie aufgehoben sind.
     */
    private static void removeCryptographyRestrictions(boolean enforce) {
        if (enforce) {
            Log.jlog.info("Removal of security restrictions enforced!");
            // The outer catch turns every reflection failure, including a missing fallback class,
            // into a warning, so removal never stops startup.
            try {
                Field isRestrictedField, defaultPolicyField, perms;

                // Steps: clear the static restricted flag, empty the permission map of the default
                // policy, then add the single instance held by CryptoAllPermission to that policy.
                try {
                    Class<?> jceSecurityClass = Class.forName("javax.crypto.JceSecurity");
                    defaultPolicyField = jceSecurityClass.getDeclaredField("defaultPolicy");
                    isRestrictedField = jceSecurityClass.getDeclaredField("isRestricted");
                    Class<?> cryptoPermissions = Class.forName("javax.crypto.CryptoPermissions");
                    perms = cryptoPermissions.getDeclaredField("perms");
                    Class<?> cryptoAllPermission = Class.forName("javax.crypto.CryptoAllPermission");
                    Field instanceField = cryptoAllPermission.getDeclaredField("INSTANCE");

                    isRestrictedField.setAccessible(true);
                    // Static field, hence null as the target object.
                    isRestrictedField.set(null, false);

                    defaultPolicyField.setAccessible(true);
                    PermissionCollection defaultPolicy = (PermissionCollection) defaultPolicyField.get(null);

                    perms.setAccessible(true);
                    // Unlike the two static fields, perms is read from the defaultPolicy instance.
                    Map<?, ?> perm = (Map<?, ?>) perms.get(defaultPolicy);
                    perm.clear();


                    instanceField.setAccessible(true);
                    defaultPolicy.add((Permission) instanceField.get(null));
                }
                catch (ClassNotFoundException e) {
                    // Repeats the same four steps against other class and field names, and is
                    // reached only when JceSecurity cannot be loaded.
                    Class<?> jceSecurityClass = Class.forName("javax.crypto.SunJCE_b");
                    defaultPolicyField = jceSecurityClass.getDeclaredField("c");
                    isRestrictedField = jceSecurityClass.getDeclaredField("g");
                    Class<?> cryptoPermissions = Class.forName("javax.crypto.SunJCE_d");
                    perms = cryptoPermissions.getDeclaredField("a");
                    Class<?> cryptoAllPermission = Class.forName("javax.crypto.SunJCE_k");
                    Field instanceField = cryptoAllPermission.getDeclaredField("b");

                    isRestrictedField.setAccessible(true);
                    isRestrictedField.set(null, false);

                    defaultPolicyField.setAccessible(true);
                    PermissionCollection defaultPolicy = (PermissionCollection) defaultPolicyField.get(null);

                    perms.setAccessible(true);
                    Map<?, ?> perm = (Map<?, ?>) perms.get(defaultPolicy);
                    perm.clear();


                    instanceField.setAccessible(true);
                    defaultPolicy.add((Permission) instanceField.get(null));
                }
                // Logged after either branch succeeds; no recheck with isRestrictedCryptography
                // follows.
                Log.jlog.info("Successfully removed cryptography restrictions from Oracle VM.");
            } catch (Exception ex) {
                Log.jlog.warn("Automatically removal of cryptography restrictions failed.");
            }
        } else {
            // The non-dev path never modifies anything; it only verifies.
            if (isRestrictedCryptography()) {
                String message = "\n\n" +
                        "----------------------------------------------------------------\n" +
                        "--------------- FATAL ERROR - APPLICATION HALTED ---------------\n" +
                        "----------------------------------------------------------------\n" +
                        "Java Cryptography Extension (JCE) Unlimited Strength Jurisdiction Policy Files for JDK/JRE not installed.\n" +
                        "Please go to http://www.oracle.com/technetwork/java/javase/downloads/index.html\n" +
                        "and download/install appropriate policy, then restart the application.\n" +
                        "----------------------------------------------------------------\n" +
                        "--------------- FATAL ERROR - APPLICATION HALTED ---------------\n" +
                        "----------------------------------------------------------------\n";
                throw new IllegalStateException(message);
            }
            // Reached only when the limits are not detected.
            Log.jlog.info("JCE-Patch installed!");
        }
    }

    /**
     * @return true, wenn die Cryptography Restrictions (noch) aktiv sind
     */
    private static boolean isRestrictedCryptography() {
        try {
            // An unrestricted policy reports Integer.MAX_VALUE; a limited policy returning, for
            // example, 128 makes this true.
            return Cipher.getMaxAllowedKeyLength("AES/CBC/PKCS5Padding") < Integer.MAX_VALUE;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("The transform \"AES/CBC/PKCS5Padding\" is not available (the availability of this algorithm is mandatory for Java SE implementations)", e);
        }
    }
}
