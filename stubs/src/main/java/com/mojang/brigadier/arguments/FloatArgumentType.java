// Stand-in for Brigadier's FloatArgumentType: only what weaponcraft calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class FloatArgumentType implements ArgumentType<Float> {
    private final float min, max;

    private FloatArgumentType(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(String word) throws CommandSyntaxException {
        // Plain decimals only: no NaN, Infinity, exponents or suffixes.
        if (!word.matches("-?(\\d+(\\.\\d*)?|\\.\\d+)")) throw new CommandSyntaxException("Incorrect argument: '" + word + "' is not a float");
        float value = Float.parseFloat(word);
        // The wording differs from Brigadier's, which names the bound crossed and the value found.
        if (value < min || value > max) {
            throw new CommandSyntaxException("Out of range: " + value + " is not within " + min + ".." + max);
        }
        return value;
    }
}
