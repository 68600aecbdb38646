package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Asn1Fields;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * PrincipalName (RFC 4120 5.2.2): a name type and the name components, together with
 * the realm of the principal and the salt of its password keys.
 */
public class PrincipalName {
    private final int nameType;
    private final String[] nameStrings;
    private Realm realm;
    private String salt;

    /**
     * Parses "a/b@REALM": the realm follows the last '@' (none: no realm), the
     * components are separated by '/'.
     */
    public PrincipalName(String name, int type) throws RealmException {
        int at = name.lastIndexOf('@');
        if (at >= 0) {
            realm = new Realm(name.substring(at + 1));
            name = name.substring(0, at);
        }
        nameType = type;
        nameStrings = name.split("/", -1);
    }

    public PrincipalName(DerValue seq, Realm realm) throws Asn1Exception, IOException {
        DerValue[] f = Asn1Fields.of(seq, 2);
        nameType = f[0].getInteger();
        DerValue[] parts = f[1].getData().getSequence();
        nameStrings = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            nameStrings[i] = parts[i].getGeneralString();
        }
        this.realm = realm;
    }

    public byte[] asn1Encode() throws IOException {
        byte[][] parts = new byte[nameStrings.length][];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = DerValue.generalString(nameStrings[i]);
        }
        return DerValue.sequence(DerValue.explicit(0, DerValue.integer(nameType)),
                DerValue.explicit(1, DerValue.sequence(parts)));
    }

    public int getNameType() {
        return nameType;
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /** The components joined by '/', without the realm. */
    public String getNameString() {
        return String.join("/", nameStrings);
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public void setRealm(Realm realm) throws RealmException {
        this.realm = realm;
    }

    /** The salt set, else the default salt: the realm followed by the components (RFC 4120 4). */
    public String getSalt() {
        if (salt != null) {
            return salt;
        }
        return (realm == null ? "" : realm.toString()) + String.join("", nameStrings);
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    /** Equal names have the same components and realm; the name type is a hint only (RFC 4120 6.2). */
    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalName && Arrays.equals(((PrincipalName) o).nameStrings, nameStrings)
                && Objects.equals(((PrincipalName) o).realm, realm);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(nameStrings) ^ Objects.hashCode(realm);
    }

    @Override
    public String toString() {
        return realm == null ? getNameString() : getNameString() + "@" + realm;
    }
}
