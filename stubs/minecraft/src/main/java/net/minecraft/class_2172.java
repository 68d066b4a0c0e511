// Stand-in for Minecraft's CommandSource (class_2172): suggestMatching.
package net.minecraft;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public interface class_2172 {
    /** Suggests each candidate where the typed text starts it or follows a '_', ':' or '/' in it. */
    static CompletableFuture<Suggestions> method_9265(Iterable<String> candidates, SuggestionsBuilder builder) {
        Pattern match = Pattern.compile("(?s).*[_:/]" + Pattern.quote(builder.getRemainingLowerCase()) + ".*");
        for (String candidate : candidates) {
            if (match.matcher("_" + candidate.toLowerCase(Locale.ROOT)).matches()) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }
}
