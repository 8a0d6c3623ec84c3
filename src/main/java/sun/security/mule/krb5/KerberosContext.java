/*
 * Pairs a JGSS context with the Subject whose Kerberos credentials back it, so new tokens can be
 * made later without another JAAS login. Calling resetStateToInProgress swaps in a fresh context
 * for the same target and mechanism before another initSecContext round.
 */
package sun.security.mule.krb5;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;

/** The GSS context of a logged-in subject with a service; it makes tokens as that subject. */
public class KerberosContext {

    private final Subject subject;

    private GSSContext context;

    public KerberosContext(final Subject subject, final GSSContext context) {
        this.subject = subject;
        this.context = context;
    }

    /** Starts a new context for the same service and mechanism. */
    public void resetStateToInProgress() throws GSSException {
        // Only the target name and mechanism carry over from the old context. The null credential
        // asks JGSS for default credentials instead of reusing any credential object.
        context = GSSManager.getInstance().createContext(context.getTargName(), context.getMech(),
                null, GSSContext.DEFAULT_LIFETIME);
    }

    public byte[] initSecContext(final byte[] token, final int offset, final int length)
            throws GSSException {
        try {
            // Running inside doAs is what lets JGSS find the ticket held in the subject.
            return Subject.doAs(subject, (PrivilegedExceptionAction<byte[]>) () -> context
                    .initSecContext(token, offset, length));
        } catch (final PrivilegedActionException e) {
            // The action can only throw GSSException as a checked exception, so the cast holds.
            // Runtime exceptions leave doAs unwrapped.
            throw (GSSException) e.getException();
        }
    }
}
