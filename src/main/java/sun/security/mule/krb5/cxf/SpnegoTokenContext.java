/*
 * Performs a JAAS login with the configured Config and the caller's callback handler, then runs
 * the SPNEGO client action as the resulting Subject to obtain a token for the named service. The
 * token is kept for getToken. The action's GSS context is stored, together with the subject, in
 * the Config for reuse. A Config must therefore be set before retrieveServiceTicket is called.
 */
package sun.security.mule.krb5.cxf;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.spnego.DefaultSpnegoClientAction;
import org.apache.ws.security.spnego.SpnegoClientAction;

import sun.security.mule.krb5.Config;
import sun.security.mule.krb5.KerberosContext;

/** Gets a SPNEGO token for a service, logged in through a {@link Config}. */
public class SpnegoTokenContext {

    private SpnegoClientAction spnegoClientAction = new DefaultSpnegoClientAction();

    private Config kerberosConfig;

    private byte[] token;

    public void setSpnegoClientAction(final SpnegoClientAction spnegoClientAction) {
        this.spnegoClientAction = spnegoClientAction;
    }

    public void setKerberosConfig(final Config kerberosConfig) {
        this.kerberosConfig = kerberosConfig;
    }

    /** Logs in, gets the token as the logged-in subject and keeps its context in the config. */
    public void retrieveServiceTicket(final CallbackHandler callbackHandler, final String serviceName)
            throws WSSecurityException {
        final LoginContext loginContext;
        try {
            // The name "spnego" picks no special entry, since Config answers every name with the
            // same Krb5LoginModule entry.
            loginContext = new LoginContext("spnego", null, callbackHandler, kerberosConfig);
            loginContext.login();
        } catch (final LoginException e) {
            throw new WSSecurityException("Kerberos login failed", e);
        }
        final Subject subject = loginContext.getSubject();
        spnegoClientAction.setServiceName(serviceName);
        // The service name must be set on the action first, because the action reads it while
        // running as the subject.
        token = Subject.doAs(subject, spnegoClientAction);
        // The token field is assigned before this check, so after a call that gets no ticket,
        // getToken returns null.
        if (token == null) {
            throw new WSSecurityException("No service ticket for " + serviceName);
        }
        // Storing the context in the shared Config is how later requests with the same Config skip
        // the login above.
        kerberosConfig.setKerberosContext(new KerberosContext(subject, spnegoClientAction.getContext()));
    }

    public byte[] getToken() {
        return token;
    }
}
