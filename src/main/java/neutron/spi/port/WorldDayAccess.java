package neutron.spi.port;

import java.util.OptionalLong;

/** Port to which day of the world it is. */
public interface WorldDayAccess
{
    /** The day index, or empty when unknown. */
    OptionalLong dayIndex();
}
