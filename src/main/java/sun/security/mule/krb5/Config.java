/*
 * Supplies a JAAS configuration that hands back one required Krb5LoginModule entry with no options
 * for any login name. It also holds the KerberosContext stored after a successful login, so later
 * users of the same Config can make tokens without logging in again.
 */
package sun.security.mule.krb5;

import java.util.Collections;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

/**
 * A client's Kerberos login: the JDK's Krb5LoginModule, asking the callback handler for name and
 * password, with the JVM's realm and KDC. It keeps the Kerberos context of the issued ticket.
 */
public class Config extends Configuration {

    private KerberosContext kerberosContext;

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(final String name) {
        // The name argument is ignored, so every LoginContext name gets this same single entry.
        // The empty options map leaves the module's default behaviour in place.
        return new AppConfigurationEntry[] {new AppConfigurationEntry(
                "com.sun.security.auth.module.Krb5LoginModule", LoginModuleControlFlag.REQUIRED,
                Collections.<String, Object> emptyMap())};
    }

    public KerberosContext getKerberosContext() {
        return kerberosContext;
    }

    public void setKerberosContext(final KerberosContext kerberosContext) {
        this.kerberosContext = kerberosContext;
    }
}
