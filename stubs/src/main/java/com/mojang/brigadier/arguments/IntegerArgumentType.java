// Stand-in for Brigadier's IntegerArgumentType: only what weaponcraft calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, Integer.class);
    }

    @Override
    public Integer parse(String word) throws CommandSyntaxException {
        int value;
        try {
            if (!word.matches("-?\\d+")) throw new NumberFormatException();
            value = Integer.parseInt(word);
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Incorrect argument: '" + word + "' is not an integer");
        }
        // The wording differs from Brigadier's, which names the bound crossed and the value found.
        if (value < min || value > max) {
            throw new CommandSyntaxException("Out of range: " + value + " is not within " + min + ".." + max);
        }
        return value;
    }
}
