package PrivoRa;

/**
 * <code>OidEntry</code> provides a representation of an OID consisting of a human-readable
 * name (e.g. SHA256) and the numeric name (e.g. 2.16.840...).
 */
class OidEntry {
  /**
   * The name of the encoded OID.
   */
  public String name = "";

  /**
   * The value of the encoded OID.
   */
  public String oid = "";

  /**
   * Several names share one OID, so getName returns the first matching entry in table order. For
   * example, "1.2.840.113549.3.2" gives "RC2", and "1.3.14.3.2.7" gives "DES" even when it came
   * from "DESCBC".
   */
  private static final OidEntry[] OID_TABLE =
    new OidEntry[] {
      new OidEntry("RC2", "1.2.840.113549.3.2"),
      new OidEntry("RC2CBC40", "1.2.840.113549.3.2"),
      new OidEntry("RC2CBC64", "1.2.840.113549.3.2"),
      new OidEntry("RC2CBC128", "1.2.840.113549.3.2"),
      new OidEntry("SHA1", "1.3.14.3.2.26"),
      new OidEntry("MD2", "1.2.840.113549.2.2"),
      new OidEntry("MD5", "1.2.840.113549.2.5"),
      new OidEntry("MD2RSA", "1.2.840.113549.1.1.2"),
      new OidEntry("MD4RSA", "1.2.840.113549.1.1.3"),
      new OidEntry("MD5RSA", "1.2.840.113549.1.1.4"),
      new OidEntry("SHA1RSA", "1.2.840.113549.1.1.5"),
      new OidEntry("RC2CBC", "1.2.840.113549.3.2"),
      new OidEntry("RC4", "1.2.840.113549.3.4"),
      new OidEntry("DES", "1.3.14.3.2.7"),
      new OidEntry("3DES", "1.2.840.113549.3.7"),
      new OidEntry("DESCBC", "1.3.14.3.2.7"),
      new OidEntry("3DESCBC", "1.2.840.113549.3.7"),
      new OidEntry("DES_EDE3_CBC", "1.2.840.113549.3.7"),
      new OidEntry("AES", "2.16.840.1.101.3.4.1.2"),
      new OidEntry("AESCBC128", "2.16.840.1.101.3.4.1.2"),
      new OidEntry("AESCBC192", "2.16.840.1.101.3.4.1.22"),
      new OidEntry("AESCBC256", "2.16.840.1.101.3.4.1.42"),
      new OidEntry("AESGCM", "2.16.840.1.101.3.4.1.6"),
      new OidEntry("AESGCM128", "2.16.840.1.101.3.4.1.6"),
      new OidEntry("AESGCM192", "2.16.840.1.101.3.4.1.26"),
      new OidEntry("AESGCM256", "2.16.840.1.101.3.4.1.46"),
      new OidEntry("SHA256", "2.16.840.1.101.3.4.2.1"),
      new OidEntry("SHA-256", "2.16.840.1.101.3.4.2.1"),
      new OidEntry("SHA384", "2.16.840.1.101.3.4.2.2"),
      new OidEntry("SHA-384", "2.16.840.1.101.3.4.2.2"),
      new OidEntry("SHA512", "2.16.840.1.101.3.4.2.3"),
      new OidEntry("SHA-512", "2.16.840.1.101.3.4.2.3"),
      new OidEntry("SHA224", "2.16.840.1.101.3.4.2.4"),
      new OidEntry("SHA-224", "2.16.840.1.101.3.4.2.4")
    };

  /**
   * Takes a name and a numeric OID and puts them together in this object.
   *
   * @param n Encoded OID name.
   * @param o Encoded OID number.
   */
  public OidEntry(String n, String o) {
    name = n;
    oid = o;
  }

  /**
   * Names must match exactly, including case. Null, empty and unknown names are returned
   * unchanged.
   */
  static String getOid(String name) {
    if (name == null || name.length() <= 0)
      return name;
    for (int i = 0; i < OID_TABLE.length; i++) {
      if (name.equals(OID_TABLE[i].name))
        return OID_TABLE[i].oid;
    }
    return name;
  }

  /**
   * Null, empty and unknown OIDs are returned unchanged, so callers cannot tell a miss from a hit
   * by the return type alone.
   */
  static String getName(String oid) {
    if (oid == null || oid.length() <= 0)
      return oid;
    for (int i = 0; i < OID_TABLE.length; i++) {
      if (oid.equals(OID_TABLE[i].oid))
        return OID_TABLE[i].name;
    }
    return oid;
  }
}
