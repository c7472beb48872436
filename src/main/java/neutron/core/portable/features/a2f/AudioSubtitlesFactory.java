/*
 * Registers Audio Subtitles for the SubtitleFeed port. The builder wraps each port in a new
 * AudioSubtitles and ignores the adapter.
 */
package neutron.core.portable.features.a2f;

import neutron.spi.port.SubtitleFeed;

/** Registers the portable Audio Subtitles feature against the {@link SubtitleFeed} port. */
public final class AudioSubtitlesFactory extends A2fFeatures.Factory<SubtitleFeed> {
    public AudioSubtitlesFactory() {
        super("Audio Subtitles", SubtitleFeed.class, (port, adapter) -> new AudioSubtitles(port), null);
    }
}
