/*
 * Reads the bundled JSON profile for one release from a class loader's resources, checks it, and
 * exposes it as immutable public fields. load reads the whole resource, and the private
 * constructor checks the release, the provider id, the feature names and the method symbols. Every
 * failure inside the constructor is an IllegalArgumentException, which load turns into an
 * IOException naming the resource path.
 */
package neutron.core.adapter.profile;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import neutron.core.module.config.Json;

/** Runtime model of the selected bundled release profile. */
public final class ReleaseProfile {
  private static final String INTERNAL_NAME =
      "(?:[A-Za-z_$][A-Za-z0-9_$]*/)*[A-Za-z_$][A-Za-z0-9_$]*";
  private static final String TYPE = "\\[*(?:[ZBCSIFJD]|L" + INTERNAL_NAME + ";)";
  /**
   * Matches a method symbol written as an internal class name, '#', a method name or <init>, and a
   * JVM descriptor. For example "pkg/Screen#render(I[FLpkg/Pose;)V" matches, while
   * "pkg.Screen#render()V" fails because of the dots.
   */
  private static final Pattern METHOD =
      Pattern.compile(
          INTERNAL_NAME
              + "#(?:[A-Za-z_$][A-Za-z0-9_$]*|<init>)\\((?:"
              + TYPE
              + ")*\\)(?:V|"
              + TYPE
              + ")");

  /** Symbolic capabilities declared by the release profile. */
  public enum Feature {
    DELTA_TRACKER,
    TWO_AXIS_SCROLL,
    GUI_RENDER_STATE,
    FRAME_GIZMOS,
    INPUT_EVENT_RECORDS,
    GUI_GRAPHICS_EXTRACTOR,
    PREEDIT_INPUT,
    GUI_OWNS_SCREEN,
    VULKAN_BACKEND,
    SDL3_INPUT,
    RENDER_PEARL
  }

  public final String release;
  public final String providerId;
  public final Set<Feature> features;
  public final String hud;
  /** Null when the profile declares no hudContainer entry. */
  public final String hudContainer;
  public final Map<String, String> screen;

  private ReleaseProfile(String release, Map<?, ?> data) {
    this.release = release;
    // Compared with equals against the string key, so a profile that stores its release as a JSON
    // number never matches.
    if (!release.equals(data.get("release"))) {
      throw new IllegalArgumentException("release does not match resource path");
    }
    providerId = string(data.get("providerId"), "providerId");
    if (!providerId.matches("[A-Za-z0-9][A-Za-z0-9_-]*")) {
      throw new IllegalArgumentException("invalid providerId " + providerId);
    }
    if (!(data.get("features") instanceof List)) {
      throw new IllegalArgumentException("expected features array");
    }
    EnumSet<Feature> flags = EnumSet.noneOf(Feature.class);
    for (Object value : (List<?>) data.get("features")) {
      // An unknown name throws from valueOf, and load reports it like any other validation
      // failure.
      Feature flag = Feature.valueOf(string(value, "feature")); // IAE carries the bad name.
      if (!flags.add(flag)) {
        throw new IllegalArgumentException("duplicate feature " + flag);
      }
    }
    features = Collections.unmodifiableSet(flags);
    hud = method(data.get("hud"), "hud");
    // A key that is present with a non-string value fails; only a key that is absent gives null.
    hudContainer =
        data.containsKey("hudContainer")
            ? method(data.get("hudContainer"), "hudContainer")
            : null;
    Map<String, String> entries = new LinkedHashMap<String, String>();
    // Each value is checked with its role as the label, so an error names the role that failed.
    for (Map.Entry<?, ?> entry : object(data.get("screen"), "screen").entrySet()) {
      String role = string(entry.getKey(), "screen role");
      entries.put(role, method(entry.getValue(), role));
    }
    // Extra roles are allowed, but every one of these fourteen must be present.
    for (String required
        : Arrays.asList(
            "constructor", "draw", "init", "onClose", "removed", "isPauseScreen",
            "keyPressed", "keyReleased", "charTyped", "mouseClicked", "mouseReleased",
            "mouseMoved", "mouseDragged", "mouseScrolled")) {
      if (!entries.containsKey(required)) {
        throw new IllegalArgumentException("missing screen entry " + required);
      }
    }
    // preeditUpdated is only required when the PREEDIT_INPUT feature is declared.
    if (flags.contains(Feature.PREEDIT_INPUT) && !entries.containsKey("preeditUpdated")) {
      throw new IllegalArgumentException("missing screen entry preeditUpdated for PREEDIT_INPUT");
    }
    screen = Collections.unmodifiableMap(entries);
  }

  public static ReleaseProfile load(String release) throws IOException {
    return load(release, ReleaseProfile.class.getClassLoader());
  }

  public static ReleaseProfile load(String release, ClassLoader resources) throws IOException {
    // Only digits and dots can pass, so a release cannot add path segments; for example "1.20.1"
    // reads "META-INF/neutron/profiles/1.20.1/profile.json".
    if (release == null || !release.matches("[0-9]+(?:\\.[0-9]+)+")) {
      throw new IOException("Invalid release id: " + release);
    }
    String path = "META-INF/neutron/profiles/" + release + "/profile.json";
    try (InputStream input = resources.getResourceAsStream(path)) {
      if (input == null) {
        throw new FileNotFoundException(path);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int count;
      while ((count = input.read(buffer)) != -1) {
        bytes.write(buffer, 0, count);
      }
      Object data = Json.parse(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      return new ReleaseProfile(release, object(data, "profile"));
    } catch (Json.ParseException | IllegalArgumentException e) {
      throw new IOException("Invalid " + path + ": " + e.getMessage(), e);
    }
  }

  private static Map<?, ?> object(Object value, String label) {
    if (!(value instanceof Map)) {
      throw new IllegalArgumentException("expected object for " + label);
    }
    return (Map<?, ?>) value;
  }

  private static String string(Object value, String label) {
    // A string of only whitespace is treated as empty.
    if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
      throw new IllegalArgumentException("expected nonempty string for " + label);
    }
    return (String) value;
  }

  private static String method(Object value, String label) {
    String symbol = string(value, label);
    if (!METHOD.matcher(symbol).matches()) {
      throw new IllegalArgumentException("invalid method symbol for " + label + ": " + symbol);
    }
    return symbol;
  }
}
