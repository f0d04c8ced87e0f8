// Stand-in for Brigadier's ArgumentBuilder: only what weaponcraft calls.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    protected ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public CommandNode<S> build() {
        List<CommandNode<S>> built = new ArrayList<>();
        for (ArgumentBuilder<S, ?> child : children) built.add(child.build());
        // Children with the same name stay separate here; Brigadier's addChild merges them into
        // one node.
        return new CommandNode<>(name, type, command, List.copyOf(built));
    }
}
