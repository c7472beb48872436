/*
 * Filters the settings of any module type against a free-text query and returns module and setting
 * pairs, in module order and then definition order. The caller passes functions for a module's
 * name, its setting definitions and a visibility test, so the search never touches a concrete
 * module class. The query is trimmed, lowercased with Locale.ROOT and split on whitespace, and
 * module names and setting text are lowercased the same way. Match.group supplies the section
 * label shown beside each result.
 */
package neutron.core.portable.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BiPredicate;
import java.util.function.Function;

import neutron.core.module.settings.SettingDescriptor;

public final class ModuleSearch {
  private ModuleSearch() {}

  public static final class Match<M> {
    public final M module;
    public final SettingDescriptor setting;

    Match(M module, SettingDescriptor setting) {
      this.module = module;
      this.setting = setting;
    }

    /**
     * Returns the presentation group when it is non-empty; otherwise maps the descriptor kind by
     * name onto ModuleSettingsView.Kind, so a COLOR setting falls under "Appearance", and valueOf
     * throws if that name is not in that enum.
     */
    public String group() {
      if (!setting.presentation.group.isEmpty()) {
        return setting.presentation.group;
      }
      return ModuleSettingsView.Group.of(ModuleSettingsView.Kind.valueOf(setting.kind.name())).label;
    }
  }

  public static <M> List<Match<M>> settings(String query, Iterable<M> modules,
                                            Function<M, String> name,
                                            Function<M, List<SettingDescriptor>> definitions,
                                            BiPredicate<M, SettingDescriptor> visible) {
    String normalized = query.trim().toLowerCase(Locale.ROOT);
    // A blank query returns an empty immutable list, not every setting.
    if (normalized.isEmpty()) return Collections.emptyList();
    String[] words = normalized.split("\\s+");
    List<Match<M>> matches = new ArrayList<>();
    for (M module : modules) {
      String owner = name.apply(module).toLowerCase(Locale.ROOT);
      for (SettingDescriptor setting : definitions.apply(module)) {
        // The visibility test runs only for settings whose text already matched.
        if (matches(words, normalized, owner, setting) && visible.test(module, setting)) {
          matches.add(new Match<>(module, setting));
        }
      }
    }
    return matches;
  }

  // If the module name holds the whole query, the setting must hold it too; otherwise every
  // word must appear in the setting or the module name, with at least one in the setting.
  private static boolean matches(String[] words, String query, String owner,
                                 SettingDescriptor setting) {
    String content = String.join(" ", setting.key, setting.label(),
        setting.presentation.description, String.join(" ", setting.presentation.aliases))
        .toLowerCase(Locale.ROOT);
    // Example: module "Fly" with query "fly speed": the owner lacks the whole query, "fly" is
    // found only in the owner, "speed" is found in the setting, so it matches. With query "fly"
    // alone, only settings whose own text holds "fly" match, not every setting of that module.
    if (owner.contains(query)) return content.contains(query);
    boolean settingMatch = false;
    for (String word : words) {
      if (content.contains(word)) {
        settingMatch = true;
      } else if (!owner.contains(word)) {
        return false;
      }
    }
    return settingMatch;
  }
}
