/*
 * Wraps a realm name: the string constructor rejects an empty name with RealmException 60, the DER
 * constructor takes any GeneralString it reads, and equality and hashing use the name alone.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * Realm (RFC 4120 5.2.2): a KerberosString naming a Kerberos realm.
 */
public class Realm {
    private final String name;

    public Realm(String name) throws RealmException {
        if (name.isEmpty()) {
            throw new RealmException(60);
        }
        this.name = name;
    }

    public Realm(DerValue value) throws Asn1Exception, IOException {
        name = value.getGeneralString();
    }

    public byte[] asn1Encode() {
        return DerValue.generalString(name);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Case-sensitive: EXAMPLE.COM and example.com are different realms.
        return o instanceof Realm && ((Realm) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
