package neutron.spi.port;

import java.net.URI;
import java.util.UUID;

/** Port to the name decoration and remote fetches of the tier display. */
public interface TierDisplayAccess
{
    /** Installs the display. */
    void decorate(Decoration decoration);

    /** Fetches a remote document. */
    String fetch(URI address);

    /** Decides what a name becomes. */
    interface Decoration
    {
        /** The suffix to append to the name of the given account. */
        String suffix(UUID account, boolean status, boolean credential);
    }
}
