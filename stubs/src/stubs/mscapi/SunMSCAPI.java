// Stand-in for the Windows certificate store as Java sees it through the JDK's SunMSCAPI provider
// (KeyStore type "Windows-MY", the current user's personal store). Registered by stubs/java.security.
package stubs.mscapi;

import java.security.Provider;

public final class SunMSCAPI extends Provider {

    public SunMSCAPI() {
        super("SunMSCAPI", "17", "Stand-in for the Windows-MY certificate store, read from a PKCS#12 file");
        putService(new Service(this, "KeyStore", "Windows-MY", WindowsMyKeyStore.class.getName(), null, null));
    }
}
