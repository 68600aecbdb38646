/*
 * Feeds a fixed user name and password to a JAAS login module's callbacks and logs each answered
 * callback through the consumer's debug output.
 */
package com.ibm.security.krb5;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a JAAS login's name and password callbacks for a token consumer.
 */
public class UserPasswordCallbackHandler implements CallbackHandler {
    private final KerberosTokenConsumer consumer;
    private final String user;
    private final char[] password;

    public UserPasswordCallbackHandler(KerberosTokenConsumer consumer, String user, char[] password) {
        this.consumer = consumer;
        this.user = user;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are answered in array order; an unknown type throws at once, so the callbacks
        // after it stay unanswered and nothing is logged for it.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(user);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password);
            } else {
                throw new UnsupportedCallbackException(callback);
            }
            // Logged only after a successful answer, at level 5, the level the Subject look-ups
            // also use.
            KerberosTokenConsumer.getDebugOf(consumer).out(5, "login callback answered: " + callback);
        }
    }
}
