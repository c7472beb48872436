/*
 * Reads a friends list into lowercase usernames and classifies a player as team, friend or
 * neither, with team membership always taking precedence.
 */
package neutron.core.features.teamview;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class Teammates {
	private static final java.util.regex.Pattern USERNAME =
		java.util.regex.Pattern.compile("[a-zA-Z0-9_]{1,16}");
	public static enum Match { NONE, TEAM, FRIEND }

	private Teammates() {}

	public static Set<String> readFriends(BufferedReader input) throws IOException {
		Set<String> result = new HashSet<>();
		for (String line; (line = input.readLine()) != null; ) {
			String name = line.trim();
			// Trimmed lines that are not 1 to 16 letters, digits or underscores are dropped.
			// Lowercasing here pairs with match, so lookups ignore case.
			if (USERNAME.matcher(name).matches()) result.add(name.toLowerCase(Locale.ROOT));
		}
		return result;
	}

	public static Match match(boolean teammate, Set<String> friends, String name) {
		return teammate ? Match.TEAM :
				!friends.isEmpty() && friends.contains(name.toLowerCase(Locale.ROOT)) ? Match.FRIEND : Match.NONE;
	}
}
