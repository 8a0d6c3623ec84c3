/*
 * Builds the HTTP Negotiate header for CXF requests from a Kerberos token. getAuthorization acts
 * only on Negotiate policies and hands off to issueToken, which needs a Config stored in the
 * message under a fixed key. Without a Kerberos context in that Config, one SpnegoTokenContext
 * kept on the instance is set up from the message's contextual properties and asked for a service
 * ticket. With a context, that context is reset and asked for a new token. The latest token is
 * kept in a field.
 */
package sun.security.mule.krb5.cxf;

import java.net.URL;

import javax.security.auth.callback.CallbackHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.common.util.Base64Utility;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.auth.HttpAuthSupplier;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.spnego.SpnegoClientAction;
import org.ietf.jgss.GSSException;

import sun.security.mule.krb5.Config;

public class MuleSpnegoAuthSupplier implements HttpAuthSupplier {

    private static final Log LOG = LogFactory
            .getLog(MuleSpnegoAuthSupplier.class);

    private byte[] token;
    
    private SpnegoTokenContext spnegoTokenContext;
    
    @Override
    public boolean requiresRequestCaching() {
        // Returning false tells the HTTP conduit it need not cache the request body for a resend.
        return false;
    }
    
    @Override
    public String getAuthorization(final AuthorizationPolicy authPolicy,
        final URL currentURL, final Message message,
        final String fullHeader) {
        
        // Any other type, or a null type, returns null, so no header is added.
        if (!"Negotiate".equals(authPolicy.getAuthorizationType())) {
            return null;
        }

        // This host-based name is only logged; the ticket is requested for the spn read from the
        // message.
        final String spn = "HTTP/" + currentURL.getHost();
        LOG.debug("Adding authorization service ticket for service principal name: " + spn);
        
        this.token = issueToken(message);
        
        return "Negotiate " + Base64Utility.encode(token);
    }
    
    private byte[] issueToken(final Message message) {
        
        final Config kerberosConfig = (Config) message.get("sun.security.mule.krb5.configuration");
        
        // A missing config fails the request instead of sending it without a header.
        if (kerberosConfig == null) {
            final String msg = "Cannot find a Kerberos config in the request of the message. Key:sun.security.mule.krb5.configuration";
            if (LOG.isErrorEnabled()) {
                LOG.error(msg);
            }
            
            throw new RuntimeException(msg);
        }

        if (kerberosConfig.getKerberosContext() == null) {
            final String kerberosSpn = (String) message.getContextualProperty("ws-security.kerberos.spn");

            final CallbackHandler callbackHandler = (CallbackHandler) message
                    .getContextualProperty("ws-security.callback-handler");
            

            // Created on the first call, then reused by later calls on this supplier.
            this.spnegoTokenContext = this.spnegoTokenContext != null ? this.spnegoTokenContext : new SpnegoTokenContext(); 

            final Object spnegoClientAction = message
                    .getContextualProperty("ws-security.spnego.client.action");
            // Set only for a value of the right type; otherwise the context keeps whatever action
            // it already has.
            if (spnegoClientAction instanceof SpnegoClientAction) {
                this.spnegoTokenContext
                        .setSpnegoClientAction((SpnegoClientAction) spnegoClientAction);
            }

            this.spnegoTokenContext.setKerberosConfig(kerberosConfig);
            
            try {
                this.spnegoTokenContext.retrieveServiceTicket(callbackHandler, kerberosSpn);
            } catch (WSSecurityException e) {
                // Wrapped in a CXF Fault so the failure surfaces through the interceptor chain.
                throw new Fault(e);
            }
            
            return this.spnegoTokenContext.getToken();
        }
        else{
            // The context gets an empty input token and returns the bytes to send.
            byte[] token = new byte[0];
            try {
                kerberosConfig.getKerberosContext().resetStateToInProgress();
                return kerberosConfig.getKerberosContext().initSecContext(token, 0, token.length);
            } catch (final GSSException e) {
                throw new RuntimeException("cannot generate new AP_REQ", e);
            }
        }
        
    }
}
