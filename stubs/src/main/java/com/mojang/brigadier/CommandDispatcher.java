// Stand-in for Brigadier's CommandDispatcher: a tree of nodes walked word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, CommandNode<S>> roots = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        // A second root of the same name replaces the first here, whereas Brigadier merges the two
        // trees.
        roots.put(node.name, node);
    }

    /**
     * Runs one command line (words split on whitespace, no leading "/": the caller strips it).
     * The whole line is parsed before anything runs; any mismatch throws and nothing runs.
     */
    public int execute(String line, S source) throws CommandSyntaxException {
        String trimmed = line.trim();
        // Trimming and splitting on whitespace runs accepts leading, doubled or trailing spaces,
        // which Brigadier's reader rejects.
        String[] words = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
        if (words.length == 0 || !roots.containsKey(words[0])) {
            throw new CommandSyntaxException("Unknown command: '" + (words.length == 0 ? "" : words[0]) + "'");
        }
        CommandNode<S> node = roots.get(words[0]);
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
            String at = String.join(" ", Arrays.copyOf(words, i + 1));
            node = step(node, words[i], arguments, at);
        }
        if (node.command == null) {
            throw new CommandSyntaxException("Incomplete command: '" + String.join(" ", words) + "' (expected " + expected(node) + ")");
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }

    private CommandNode<S> step(CommandNode<S> node, String word, Map<String, Object> arguments, String at)
            throws CommandSyntaxException {
        for (CommandNode<S> child : node.children) {
            if (child.type == null && child.name.equals(word)) return child;
        }
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : node.children) {
            if (child.type == null) continue;
            try {
                arguments.put(child.name, child.type.parse(word));
                return child;
            } catch (CommandSyntaxException e) {
                if (firstError == null) {
                    firstError = new CommandSyntaxException(e.getMessage() + " (" + child.usage() + " in '" + at + "')");
                }
            }
        }
        if (firstError != null) throw firstError;
        throw new CommandSyntaxException("Incorrect argument: '" + word + "' (expected " + expected(node) + " in '" + at + "')");
    }

    private static String expected(CommandNode<?> node) {
        if (node.children.isEmpty()) return "end of command";
        List<String> names = new ArrayList<>();
        for (CommandNode<?> child : node.children) names.add(child.usage());
        return String.join("|", names);
    }
}
