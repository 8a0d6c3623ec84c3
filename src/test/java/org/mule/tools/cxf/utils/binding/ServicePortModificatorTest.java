/*
 * Checks that ServicePortModificator.modify writes the given address into a client's request
 * context under the JAX-WS endpoint address property.
 */
package org.mule.tools.cxf.utils.binding;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.BindingProvider;

import org.apache.cxf.endpoint.Client;
import org.junit.Test;

public class ServicePortModificatorTest {

    @Test
    public void modifyPutsTheAddressInTheRequestContext() {
        Map<String, Object> requestContext = new HashMap<>();
        // The proxy implements both Client and BindingProvider. It returns the local map from
        // getRequestContext and null from every other method, so the assertion sees exactly what
        // modify stored.
        Client client = (Client) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Client.class, BindingProvider.class},
                (proxy, method, args) -> "getRequestContext".equals(method.getName()) ? requestContext : null);
        ServicePortModificator.modify(client, "http://localhost:8080/service");
        assertEquals("http://localhost:8080/service",
                requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY));
    }
}
