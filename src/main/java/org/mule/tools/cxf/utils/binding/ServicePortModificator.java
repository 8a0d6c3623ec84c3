package org.mule.tools.cxf.utils.binding;

import javax.xml.ws.BindingProvider;

import org.apache.cxf.endpoint.Client;

/**
 * Some security implementation, Kerberos for example, needs to modify the {@link Client} in order to
 * allow special options or invocation context.
 * 
 */
public class ServicePortModificator {

	/**
	 * Sets the endpoint address in the request context of the client.
	 * 
	 * @param client the client to modify, can not be null.
	 * @param serviceLocation the location of the service.
	 */
	public static void modify(final Client client, final String serviceLocation) {

		// Throws ClassCastException if the client does not also implement BindingProvider.
		BindingProvider bProvider = (BindingProvider) client;
		// The address in the request context overrides the endpoint address for calls made through
		// this client.
		bProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, serviceLocation);
	}
}
