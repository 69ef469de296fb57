// The library's short example; run it after the build, from the project's root:
//   java -cp target/classes -Djava.library.path=target/native example/Example.java
import com.ibm.crypto.plus.provider.icc.ICCContext;
import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.TokenHeader;
import com.ibm.security.krb5.Krb5Debug;

import java.util.Arrays;
import java.util.BitSet;

import org.ietf.jgss.Oid;

public class Example {

    /**
     * Runs three independent demos in order: prints the values of a non-FIPS ICC context,
     * round-trips a GSS token header, then traces the encoded header through both debug tracers.
     */
    public static void main(String[] args) throws Exception {
        ICCContext context = ICCContext.createContext(false);
        System.out.println("FIPS mode:    " + context.isFIPS());
        System.out.println("version:      " + context.getICCVersion());
        System.out.println("install path: " + context.getICCInstallPath());
        System.out.println("build date:   " + ICCContext.getLibraryBuildDate());

        byte[] mechToken = { 0x01, 0x02, 0x03, 0x04 };
        // Wraps four mechanism bytes under the Kerberos 5 OID; parsing with true reads the inner
        // token back as well as the OID.
        byte[] encoded = new TokenHeader(new Oid("1.2.840.113554.1.2.2"), mechToken).asn1Encode();
        TokenHeader parsed = new TokenHeader(encoded, true);
        System.out.println("mechanism:    " + parsed.getMechanism());
        System.out.println("token:        " + Arrays.toString(parsed.getMechToken()));

        BitSet categories = new BitSet();
        categories.set(Debug.OPTS_CAT_MARSHAL);
        new Debug(categories).out(Debug.OPTS_CAT_MARSHAL, encoded);

        Krb5Debug krb5 = new Krb5Debug("example");
        krb5.set(Krb5Debug.CRYPTO);
        // The tracer prints only categories that are switched on, so CRYPTO must be set before out
        // for the bytes to appear.
        krb5.out(Krb5Debug.CRYPTO, encoded);
    }
}
