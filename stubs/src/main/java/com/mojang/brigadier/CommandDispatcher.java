// Stand-in for Brigadier (not the real library): holds the command tree, parses input against it (nodes whose
// requirement fails for the source are invisible) and runs the command of the node the input ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parsing here tries every usable child in insertion order. Brigadier instead tries only the
 * literal child that matches the next word, when one exists. This dispatcher also follows no
 * redirects or forks, offers no suggestions and builds no ParseResults.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command"));
    private static final SimpleCommandExceptionType INCORRECT_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses the input and runs the matched command, returning its result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Parsed<S> parsed = parse(root, reader, source, new LinkedHashMap<>());
        return parsed.node.getCommand().run(new CommandContext<>(source, parsed.arguments));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    private Parsed<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) throws CommandSyntaxException {
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            StringReader r = new StringReader(reader);
            Map<String, Object> a = new LinkedHashMap<>(args);
            try {
                child.parse(r, a);
                if (r.canRead() && r.peek() != ' ') throw EXPECTED_SEPARATOR.createWithContext(r);
            } catch (CommandSyntaxException e) {
                if (child instanceof ArgumentCommandNode) best = deeper(best, e);
                continue;
            }
            if (r.canRead()) {
                r.skip();
                if (r.canRead()) {
                    try {
                        return parse(child, r, source, a);
                    } catch (CommandSyntaxException e) {
                        best = deeper(best, e);
                        continue;
                    }
                }
            }
            if (child.getCommand() == null) {
                best = deeper(best, UNKNOWN_COMMAND.createWithContext(r));
                continue;
            }
            return new Parsed<>(child, a);
        }
        if (best != null) throw best;
        throw (node == root ? UNKNOWN_COMMAND : INCORRECT_ARGUMENT).createWithContext(reader);
    }

    private static CommandSyntaxException deeper(CommandSyntaxException best, CommandSyntaxException e) {
        return best == null || e.getCursor() > best.getCursor() ? e : best;
    }

    /** Every executable path below node, e.g. "cob_fusion rollback <transaction_id>"; restricted hides nodes the source can't use. */
    public String[] getAllUsage(CommandNode<S> node, S source, boolean restricted) {
        List<String> result = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) collectUsage(child, source, restricted, child.getUsageText(), result);
        return result.toArray(new String[0]);
    }

    private void collectUsage(CommandNode<S> node, S source, boolean restricted, String prefix, List<String> result) {
        if (restricted && !node.canUse(source)) return;
        if (node.getCommand() != null) result.add(prefix);
        for (CommandNode<S> child : node.getChildren())
            collectUsage(child, source, restricted, prefix + " " + child.getUsageText(), result);
    }
}
