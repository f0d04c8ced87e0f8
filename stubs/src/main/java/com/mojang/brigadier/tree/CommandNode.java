// Stand-in for Brigadier's CommandNode: one word of the command tree (a literal, or an argument when type is set).
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.List;

public final class CommandNode<S> {
    public final String name;
    public final ArgumentType<?> type;
    public final Command<S> command;
    public final List<CommandNode<S>> children;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, List<CommandNode<S>> children) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.children = children;
    }

    /** How this node reads in a usage hint: the literal itself, or {@code <name>}. */
    public String usage() {
        return type == null ? name : "<" + name + ">";
    }
}
