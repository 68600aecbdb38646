package com.ibm.security.krb5;

import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Takes a credential of a principal from a token consumer's Subject: the base of the
 * service key and service ticket look-ups, run with privileges by the consumer.
 */
abstract class SubjectCredsAction<T> implements PrivilegedExceptionAction<T> {
    private final KerberosTokenConsumer consumer;
    private final String principal;

    SubjectCredsAction(KerberosTokenConsumer consumer, String principal) {
        this.consumer = consumer;
        this.principal = principal;
    }

    /**
     * Returns the principal's credential, or null when the consumer does not use its
     * Subject's credentials or they hold none. A consumer without a Subject takes the one
     * of the current access control context.
     */
    @Override
    public T run() {
        if (!KerberosTokenConsumer.getUseSubjectCredsOf(consumer)) {
            return null;
        }
        Subject subject = KerberosTokenConsumer.getSubjectOf(consumer);
        if (subject == null) {
            subject = KerberosTokenConsumer.setSubjectOf(consumer, Subject.getSubject(AccessController.getContext()));
        }
        T found = subject == null ? null : find(subject, principal);
        KerberosTokenConsumer.getDebugOf(consumer).out(5,
                getClass().getSimpleName() + " " + principal + (found == null ? ": none" : ": found"));
        return found;
    }

    /** The principal's credential in the Subject, or null. */
    abstract T find(Subject subject, String principal);
}
