/*
 * Turns pack names and descriptions into plain single-line text. It strips section-sign formatting
 * codes, collapses whitespace runs into one space and trims, and displayName can also drop a
 * trailing .zip.
 */
package neutron.core.features.packdisplay;

import java.util.regex.Pattern;

public final class PackText {
   private static final Pattern FORMATTING = Pattern.compile("(?i)§[0-9a-fk-or]");
   private static final Pattern WHITESPACE = Pattern.compile("\\s+");

   private PackText() {
   }

   public static String displayName(String name, boolean keepExtension) {
      String title = plainText(name);
      int extensionStart = title.length() - ".zip".length();
      // The match ignores case, and extensionStart > 0 leaves a bare ".zip" untouched. For
      // example, "Soft.ZIP " becomes "Soft", while ".zip" stays ".zip".
      if (!keepExtension && extensionStart > 0 && title.regionMatches(true, extensionStart, ".zip", 0, 4)) {
         title = title.substring(0, extensionStart).trim();
      }

      return title.isEmpty() ? "Resource Pack" : title;
   }

   public static String plainText(String value) {
      if (value == null) {
         return "";
      } else {
         return WHITESPACE.matcher(FORMATTING.matcher(value).replaceAll("")).replaceAll(" ").trim();
      }
   }
}
