package com.ibm.security.krb5;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Returns the service's own ticket (its client is the service) from the token
 * consumer's Subject: its session key decrypts user-to-user requests.
 */
public class ServiceTicketAction extends SubjectCredsAction<KerberosTicket> {

    public ServiceTicketAction(KerberosTokenConsumer consumer, String principal) {
        super(consumer, principal);
    }

    @Override
    KerberosTicket find(Subject subject, String principal) {
        for (KerberosTicket ticket : subject.getPrivateCredentials(KerberosTicket.class)) {
            if (ticket.getClient().getName().equals(principal)) {
                return ticket;
            }
        }
        return null;
    }
}
