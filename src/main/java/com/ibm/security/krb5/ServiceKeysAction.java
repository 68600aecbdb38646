/*
 * Collects every KerberosKey of one principal from the token consumer's Subject; the base class's
 * privileged run supplies the Subject and calls find with it.
 */
package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;

/**
 * Returns the service's keys from the token consumer's Subject.
 */
public class ServiceKeysAction extends SubjectCredsAction<KerberosKey[]> {

    public ServiceKeysAction(KerberosTokenConsumer consumer, String principal) {
        super(consumer, principal);
    }

    @Override
    KerberosKey[] find(Subject subject, String principal) {
        List<KerberosKey> keys = new ArrayList<KerberosKey>();
        for (KerberosKey key : subject.getPrivateCredentials(KerberosKey.class)) {
            if (key.getPrincipal().getName().equals(principal)) {
                keys.add(key);
            }
        }
        // Null, not an empty array, when nothing matched, which is what the base class returns for
        // a missing Subject.
        return keys.isEmpty() ? null : keys.toArray(new KerberosKey[keys.size()]);
    }
}
