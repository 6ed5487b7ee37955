// Part of the Minecraft server stand-in: chat colour codes.
package org.bukkit;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChatColor {
    public static final char COLOR_CHAR = '\u00A7';

    private ChatColor() {
    }

    /**
     * Turns each altColorChar that stands before a colour or format code into the section sign.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        Pattern code = Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-orx])", Pattern.CASE_INSENSITIVE);
        return code.matcher(textToTranslate).replaceAll(match -> Matcher.quoteReplacement(COLOR_CHAR + match.group(1).toLowerCase(Locale.ROOT)));
    }
}
