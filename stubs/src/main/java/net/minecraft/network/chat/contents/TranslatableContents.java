// Stand-in for Minecraft 1.21.1 (not the real game): a translation key plus format arguments, resolved through
// Language with %s / %1$s / %% formatting (component arguments rendered with getString()).
package net.minecraft.network.chat.contents;

import java.util.Arrays;
import java.util.Objects;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    @Override public String resolve() {
        Language language = Language.getInstance();
        return language.has(key) ? format(language.getOrDefault(key)) : key;
    }

    private String format(String pattern) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            if (d == 's') { out.append(arg(next++, "%s")); i++; continue; }
            int j = i + 1;
            while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
            if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                out.append(arg(Integer.parseInt(pattern.substring(i + 1, j)) - 1, pattern.substring(i, j + 2)));
                i = j + 1;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private String arg(int index, String placeholder) {
        if (index < 0 || index >= args.length) return placeholder;
        Object a = args[index];
        // Component arguments are flattened to plain text with getString(), so the whole result is
        // one unstyled string, whereas Minecraft keeps each argument as its own styled part of the
        // translated text.
        return a instanceof Component component ? component.getString() : String.valueOf(a);
    }

    @Override public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }
    @Override public int hashCode() { return Objects.hash(key, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
