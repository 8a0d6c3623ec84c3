/*
 * Runs MuleSpnegoAuthSupplier against an in-process Kerby KDC for realm EXAMPLE.COM, which holds a
 * password principal for the client and a keytab for HTTP/localhost. Each call builds a message
 * carrying a Config, a service name and a callback handler that answers with a given password. The
 * returned Negotiate header is then decoded and accepted as the service, to check which client it
 * names. One KDC serves all tests: it starts once before them and stops after them.
 */
package sun.security.mule.krb5.cxf;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;
import javax.security.auth.callback.*;
import javax.security.auth.kerberos.*;
import javax.security.auth.login.LoginException;

import org.apache.cxf.common.util.Base64Utility;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.*;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.apache.kerby.util.NetworkUtil;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.spnego.DefaultSpnegoClientAction;
import org.ietf.jgss.*;
import org.junit.*;

import sun.security.mule.krb5.Config;

public class MuleSpnegoAuthSupplierTest {

    private static final File DIR = new File("target/kdc");

    private static SimpleKdcServer kdc;

    private final MuleSpnegoAuthSupplier supplier = new MuleSpnegoAuthSupplier();

    @BeforeClass
    public static void startKdc() throws Exception {
        DIR.mkdirs();
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(DIR);
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcHost("localhost");
        kdc.setAllowUdp(true);
        // One free port is used for both TCP and UDP.
        int port = NetworkUtil.getServerPort();
        kdc.setKdcTcpPort(port);
        kdc.setKdcUdpPort(port);
        kdc.init();
        kdc.start();
        kdc.createPrincipal("client", "secret");
        // The exported keytab is what accept later uses to act as the service.
        kdc.createAndExportPrincipals(new File(DIR, "http.keytab"), "HTTP/localhost");
        // Pointing the JVM at krb5.conf in the work directory lets Krb5LoginModule and the
        // acceptor find the realm and KDC.
        System.setProperty("java.security.krb5.conf", new File(DIR, "krb5.conf").getPath());
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        kdc.stop();
    }

    @Test
    public void firstCallLogsInAndLaterCallsReuseTheKerberosContext() throws Exception {
        Config config = new Config();
        String first = authorize("Negotiate", message(config, "secret"));
        assertNotNull(config.getKerberosContext());
        // A new login would fail with this password: the second header comes from the kept context.
        String second = authorize("Negotiate", message(config, "wrong"));
        // The second token differs from the first, yet both are accepted below as the same client.
        assertNotEquals(first, second);
        assertEquals("client@EXAMPLE.COM", accept(first));
        assertEquals("client@EXAMPLE.COM", accept(second));
    }

    @Test
    public void branchesAndErrors() throws Exception {
        // Authorization types other than Negotiate yield null.
        assertNull(authorize("Basic", message(new Config(), "secret")));
        // A message without a Config must fail with an error naming the missing Kerberos config.
        assertTrue(assertThrows(RuntimeException.class, () -> authorize("Negotiate", new MessageImpl()))
                .getMessage().startsWith("Cannot find a Kerberos config"));
        // With no kept context, a wrong password fails the login. The Fault wraps a
        // WSSecurityException, which wraps the LoginException.
        Fault fault = assertThrows(Fault.class, () -> authorize("Negotiate", message(new Config(), "wrong")));
        assertTrue(fault.getCause() instanceof WSSecurityException);
        assertTrue(fault.getCause().getCause() instanceof LoginException);
        // A one-element array lets the anonymous subclass count runs, since a captured local must
        // be effectively final.
        int[] runs = {0};
        Message message = message(new Config(), "secret");
        // The action put in the message is the one the supplier runs. Exactly one run shows a
        // single ticket fetch per call.
        message.put("ws-security.spnego.client.action", new DefaultSpnegoClientAction() {
            @Override
            public byte[] run() {
                runs[0]++;
                return super.run();
            }
        });
        authorize("Negotiate", message);
        assertEquals(1, runs[0]);
    }

    private String authorize(String type, Message message) throws Exception {
        AuthorizationPolicy policy = new AuthorizationPolicy();
        policy.setAuthorizationType(type);
        return supplier.getAuthorization(policy, new URL("http://localhost/service"), message, null);
    }

    private static Message message(Config config, String password) {
        Message message = new MessageImpl();
        // These three keys are what the supplier reads: the Config, the service name in
        // service@host form, and the callback handler.
        message.put("sun.security.mule.krb5.configuration", config);
        message.put("ws-security.kerberos.spn", "HTTP@localhost");
        message.put("ws-security.callback-handler", (CallbackHandler) callbacks -> {
            for (Callback callback : callbacks) {
                // Any callback that is not a NameCallback is treated as a PasswordCallback.
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName("client");
                } else {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
            }
        });
        return message;
    }

    private static String accept(String header) throws Exception {
        assertTrue(header.startsWith("Negotiate "));
        // Ten characters skip the "Negotiate " prefix, leaving the Base64 token.
        byte[] token = Base64Utility.decode(header.substring(10));
        KerberosPrincipal service = new KerberosPrincipal("HTTP/localhost@EXAMPLE.COM");
        Subject subject = new Subject();
        subject.getPrincipals().add(service);
        // With the keytab as a private credential, the acceptor can decrypt the ticket as
        // HTTP/localhost.
        subject.getPrivateCredentials().add(KeyTab.getInstance(service, new File(DIR, "http.keytab")));
        return Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> {
            // A null credential makes the context accept with default acceptor credentials, found
            // in the current subject.
            GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
            context.acceptSecContext(token, 0, token.length);
            return context.getSrcName().toString();
        });
    }
}
