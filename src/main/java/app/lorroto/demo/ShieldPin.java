/*
 * Constants ShieldLease uses to pin the activation peer and verify the decrypted package; any
 * mismatch fails.
 */
package app.lorroto.demo;

final class ShieldPin {
    // expected public key of the Shield node, compared with the Wire peer key
    final static String ID = "Nce9BNgl9kG3WHKD9OlOskdABAa86hcjxPahl0Hu/aU=";
    // hex SHA-256 of the decrypted Shield package
    final static String HASH =
            "2474e80a1fcd4bc9d7c46fb2cda96d42980a7a6f1415ef40ea9b4ddccfb346d4";
}
