package org.mule.tools.cxf.utils.security;

import org.apache.cxf.endpoint.Client;

/**
 * Authorize a cxf {@link Client} to access a resource.
 */
public interface Authenticator {
    /**
     * Sets the credentials to secure the transport and message of a service.
     * 
     * @param port the source of credentials.
     * @param username
     * @param password
     * @return the service, with the credential associated.
     */
    public Client setCredentials(final Object port, final String username, final String password);

    /**
     * Sets the credentials to secure the transport of a {@link Client}, with a preemptive basic
     * authentication.
     * 
     * @param client the service to associate the credential with.
     * @param username
     * @param password
     * @return the service, with the credential associated.
     */
    public Client setCredentials(final Client client, final String username, final String password);
}
