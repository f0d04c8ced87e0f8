/*
 * Loads weapon balance settings once per process from config/weaponcraft-balance.toml, resolved
 * against the working directory, and writes a full default file first when none exists. get()
 * builds the single instance through loadOrCreate. That method parses the file with SimpleToml
 * into section-to-key-to-string maps, copies recognised keys onto the public fields through
 * applyToml, then appends whichever crit, cost, bonus or thickness sections are absent. Keys that
 * are missing or fail to parse keep the field initializers, and a failure opening or parsing the
 * file leaves every field at its initializer. Nothing reloads the fields after the first get().
 */
package org.melvotix.weaponcraft.config.feature;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.melvotix.weaponcraft.core.Constants;

/**
 * TOML key names differ from field names, e.g. minDur is read from clamps.min_durability and
 * costMulIron from cost.iron, so renaming a field leaves the file format alone but renaming a key
 * string in applyToml or in the append blocks does not.
 */
public final class BalanceConfig {

  private static volatile BalanceConfig INSTANCE;

  /**
   * Double-checked locking: the volatile INSTANCE is read once into a local, and only when it is
   * null does the call lock the class and re-check, so concurrent first callers run loadOrCreate
   * once and later calls skip the lock. Every caller gets the same object, including one left at
   * initializers after a read failure.
   */
  public static BalanceConfig get() {
    BalanceConfig inst = INSTANCE;
    if (inst == null) {
      synchronized (BalanceConfig.class) {
        inst = INSTANCE;
        if (inst == null) {
          INSTANCE = inst = loadOrCreate();
        }
      }
    }
    return inst;
  }

  private BalanceConfig() {}

  // ---------- Global balance fields ----------
  // [validation]
  public int minCells = 4;
  /**
   * Cell-count bounds come from validation.min_cells and validation.max_cells and go through getI,
   * so they must be whole numbers in the file.
   */
  public int maxCells = 200;

  // [weights]
  public float weightIron      = 2.0f;
  /**
   * Initializers apply only when the file lacks the key; on a first run the generated file
   * supplies gold = 1.80, so the loaded weightGold is 1.8, not 1.7.
   */
  public float weightGold      = 1.7f;
  public float weightDiamond   = 1.5f;
  public float weightNetherite = 2.5f;

  // [clamps]
  public float minDamage = 4.0f;
  /**
   * The generated file overrides several of these initializers with max_reach 4.0,
   * min/max_durability 1000/2000 and max_crit 0.20, so after a first run the effective ranges are
   * narrower than the values written here.
   */
  public float maxDamage = 10.0f;
  public float minSpeed  = 0.6f;
  public float maxSpeed  = 2.8f;
  public float minReach  = 2.5f;
  public float maxReach  = 5.0f;
  public int   minDur    = 120;
  public int   maxDur    = 4096;
  public float minKbMul  = 0.80f;
  public float maxKbMul  = 2.00f;
  public float minCrit   = 0.00f;  // chance 0..1
  public float maxCrit   = 0.50f;

  // [crit]
  public boolean critEnabled = true;
  public float   critMultiplier = 1.5f;

  // [cost]
  public float costMulGlobal    = 0.10f;
  public float costMulIron      = 0.00f; // <=0 => use global
  public float costMulGold      = 0.00f;
  public float costMulDiamond   = 0.00f;
  public float costMulNetherite = 0.01f; // <=0.01 => use global

  /** Resolve per-material cost multiplier with global fallback. matIdx: 1=Iron, 2=Gold, 3=Diamond, 4=Netherite; anything else uses global. */
  public float costMultiplierForIndex(int matIdx) {
    // Worked example with the initial values: index 1 finds costMulIron 0.00, not above zero, and
    // returns global 0.10; index 4 finds costMulNetherite 0.01, not above 0.01, and also returns
    // 0.10, while a netherite value of 0.02 would be returned as is.
    switch (matIdx) {
      case 1: return costMulIron      > 0f ? costMulIron      : costMulGlobal;
      case 2: return costMulGold      > 0f ? costMulGold      : costMulGlobal;
      case 3: return costMulDiamond   > 0f ? costMulDiamond   : costMulGlobal;
      case 4: return costMulNetherite > 0.01f ? costMulNetherite : costMulGlobal;
      default: return costMulGlobal;
    }
  }

  // [bonus] - per *coarse* cell, fraction (0.01 == +1%)
  public float bonusPerCellSpeedGold        = 0.01f;
  public float bonusPerCellCritDiamond      = 0.005f;
  public float bonusPerCellDamageNetherite  = 0.005f;
  public float bonusPerCellKnockbackNetherite = 0.005f;
  public float bonusPerCellDurabilityIron   = 0.02f;

  // Caps (fractions)
  public float bonusCapSpeed        = 0.10f;
  /**
   * Caps are read from bonus.cap_speed through bonus.cap_durability, and the generated file writes
   * the same 0.10 as each initializer.
   */
  public float bonusCapCrit         = 0.10f;
  public float bonusCapDamage       = 0.10f;
  public float bonusCapKnockback    = 0.10f;
  public float bonusCapDurability   = 0.10f;

  // Diminishing returns curve shape (>=0). 0 -> linear; higher tapers more.
  public float bonusDiminishK       = 1.00f;

  // Fraction of the cap (0..1) to accrue with a pure linear segment
  // before switching to the exponential diminishing segment at the knee.
  // Example: 0.30 => first 30% of the cap is linear, then exponential kicks in.
  public float bonusLinearFrac      = 0.30f;

  // [thickness]
  // Per-layer min/max thickness for a single cell.
  public float minCellThickness    = 0.1f;
  /**
   * Thickness keys live under [thickness] as min, default_l/m/r and max_l/m/r; the generated file
   * and these initializers hold the same numbers.
   */
  public float defaultCellThicknessL = 0.5f; // default for Left outer
  public float defaultCellThicknessM = 1.0f; // default for Middle
  public float defaultCellThicknessR = 0.5f; // default for Right outer
  public float maxCellThicknessL     = 1.0f; // max for Left outer
  public float maxCellThicknessM     = 2.0f; // max for Middle
  public float maxCellThicknessR     = 1.0f; // max for Right outer

  // ---------- Load & Create ----------
  private static BalanceConfig loadOrCreate() {
    // The result of mkdirs is ignored, so a directory that cannot be created surfaces later as a
    // logged write or read failure.
    File cfgDir = new File("config");
    if (!cfgDir.exists()) cfgDir.mkdirs();
    File file = new File(cfgDir, "weaponcraft-balance.toml");

    BalanceConfig cfg = new BalanceConfig();
    // On first run the defaults are written, then read back below like any later run.
    if (!file.exists()) {
      // write defaults as TOML
      try (BufferedWriter w = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
        // If this write fails before the file is created, the FileReader below throws
        // FileNotFoundException and the outer catch returns a config holding only the field
        // initializers.
        w.write(defaultToml());
      } catch (IOException ex) {
        Constants.LOG.error("[WeaponCraft] Failed writing default balance config: {}", ex.toString());
      }
    }

    // Any exception from opening or parsing jumps to the outer catch before applyToml runs, so cfg
    // keeps all its initializers; failures in the appends below are caught one by one and do not
    // undo values already applied.
    try (BufferedReader r = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
      Map<String, Map<String,String>> toml = SimpleToml.parse(r);

      // Apply parsed values; missing or unparsable keys keep their defaults
      applyToml(cfg, toml);

      // Ensure [crit] exists
      if (!toml.containsKey("crit")) {
        // A [crit] header with no keys still counts as present, so nothing is appended for it;
        // when the section is absent the values written are the initializers, since applyToml
        // found nothing there to load.
        try (BufferedWriter w = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8, true))) {
          w.write("\n[crit]\n");
          // Boolean concatenation writes true or false, which the equalsIgnoreCase check in
          // applyToml reads back unchanged.
          w.write("enabled = " + cfg.critEnabled + "\n");
          // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, so
          // Float.parseFloat can read the number back on the next start.
          w.write(String.format(Locale.ROOT, "multiplier = %.2f\n", cfg.critMultiplier));
        } catch (IOException ex) {
          Constants.LOG.warn("[WeaponCraft] Could not append [crit] section: {}", ex.toString());
        }
      }

      // Ensure [cost] exists
      if (!toml.containsKey("cost")) {
        try (BufferedWriter w = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8, true))) {
          w.write("\n[cost]\n");
          // %.3f keeps three decimals, so only that much of each multiplier survives the round
          // trip through the file.
          w.write(String.format(Locale.ROOT, "global = %.3f\n", cfg.costMulGlobal));
          w.write(String.format(Locale.ROOT, "iron = %.3f\n", cfg.costMulIron));
          w.write(String.format(Locale.ROOT, "gold = %.3f\n", cfg.costMulGold));
          w.write(String.format(Locale.ROOT, "diamond = %.3f\n", cfg.costMulDiamond));
          w.write(String.format(Locale.ROOT, "netherite = %.3f\n", cfg.costMulNetherite));
        } catch (IOException ex) {
          Constants.LOG.warn("[WeaponCraft] Could not append [cost] section: {}", ex.toString());
        }
      }

      // Ensure [bonus] exists and is up to date, including bonusLinearFrac.
      if (!toml.containsKey("bonus")) {
        // Write full [bonus] block with current (default or loaded) values
        try (BufferedWriter w = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8, true))) {
          // Because the section is absent, cfg still holds the bonus initializers here, so this
          // appends diminish_k = 1.000 and linear_frac = 0.300, not the 0.30 and 0.05 that
          // defaultToml writes.
          w.write("\n[bonus]\n");
          w.write(String.format(Locale.ROOT, "per_cell_speed_gold = %.3f\n", cfg.bonusPerCellSpeedGold));
          w.write(String.format(Locale.ROOT, "per_cell_crit_diamond = %.3f\n", cfg.bonusPerCellCritDiamond));
          w.write(String.format(Locale.ROOT, "per_cell_damage_netherite = %.3f\n", cfg.bonusPerCellDamageNetherite));
          w.write(String.format(Locale.ROOT, "per_cell_knockback_netherite = %.3f\n", cfg.bonusPerCellKnockbackNetherite));
          w.write(String.format(Locale.ROOT, "per_cell_durability_iron = %.3f\n", cfg.bonusPerCellDurabilityIron));
          w.write(String.format(Locale.ROOT, "cap_speed = %.3f\n", cfg.bonusCapSpeed));
          w.write(String.format(Locale.ROOT, "cap_crit = %.3f\n", cfg.bonusCapCrit));
          w.write(String.format(Locale.ROOT, "cap_damage = %.3f\n", cfg.bonusCapDamage));
          w.write(String.format(Locale.ROOT, "cap_knockback = %.3f\n", cfg.bonusCapKnockback));
          w.write(String.format(Locale.ROOT, "cap_durability = %.3f\n", cfg.bonusCapDurability));
          w.write(String.format(Locale.ROOT, "diminish_k = %.3f\n", cfg.bonusDiminishK));
          w.write(String.format(Locale.ROOT, "linear_frac = %.3f\n", cfg.bonusLinearFrac));
        } catch (IOException ex) {
          Constants.LOG.warn("[WeaponCraft] Could not append [bonus] section: {}", ex.toString());
        }
      } else {
        // Backfill if the [bonus] table existed but lacks "linear_frac"
        Map<String,String> bonus = toml.get("bonus");
        // Only linear_frac is backfilled; any other bonus key missing from an existing section
        // stays at its initializer and is not written out.
        if (!bonus.containsKey("linear_frac")) {
          try (BufferedWriter w = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8, true))) {
            // Append just this key under a repeated [bonus] header; the parser merges repeated sections
            w.write(String.format(Locale.ROOT, "\n[bonus]\nlinear_frac = %.3f\n", cfg.bonusLinearFrac));
          } catch (IOException ex) {
            Constants.LOG.warn("[WeaponCraft] Could not append bonus.linear_frac: {}", ex.toString());
          }
        }
      }

      // Ensure [thickness] section exists with current (loaded) values
      if (!toml.containsKey("thickness")) {
        try (BufferedWriter w = new BufferedWriter(new FileWriter(file, StandardCharsets.UTF_8, true))) {
          w.write("\n[thickness]\n");
          w.write(String.format(Locale.ROOT, "min = %.3f\n", cfg.minCellThickness));
          w.write(String.format(Locale.ROOT, "default_l = %.3f\n", cfg.defaultCellThicknessL));
          w.write(String.format(Locale.ROOT, "default_m = %.3f\n", cfg.defaultCellThicknessM));
          w.write(String.format(Locale.ROOT, "default_r = %.3f\n", cfg.defaultCellThicknessR));
          w.write(String.format(Locale.ROOT, "max_l = %.3f\n", cfg.maxCellThicknessL));
          w.write(String.format(Locale.ROOT, "max_m = %.3f\n", cfg.maxCellThicknessM));
          w.write(String.format(Locale.ROOT, "max_r = %.3f\n", cfg.maxCellThicknessR));
        } catch (IOException ex) {
          Constants.LOG.warn("[WeaponCraft] Could not append [thickness] section: {}", ex.toString());
        }
      }

    } catch (Exception ex) {
      // Catching Exception rather than only IOException also covers unchecked exceptions thrown
      // while parsing, so get() returns a config instead of propagating the error.
      Constants.LOG.error("[WeaponCraft] Failed reading balance config, using defaults: {}", ex.toString());
    }

    return cfg;
  }

  /**
   * Each section lookup falls back to Map.of() when the section is absent, so every getter sees a
   * non-null map and returns the current field value as its default; a field is replaced only by a
   * key that is present and parses.
   */
  private static void applyToml(BalanceConfig c, Map<String, Map<String, String>> t) {
    Map<String, String> val = t.getOrDefault("validation", Map.of());
    Map<String, String> wt  = t.getOrDefault("weights", Map.of());
    Map<String, String> cl  = t.getOrDefault("clamps", Map.of());
    Map<String, String> crit = t.getOrDefault("crit", Map.of());
    Map<String, String> cost = t.getOrDefault("cost", Map.of());
    Map<String, String> bonus = t.getOrDefault("bonus", Map.of());
    Map<String, String> thickness = t.getOrDefault("thickness", Map.of());

    // validation
    c.minCells = getI(val, "min_cells", c.minCells);
    c.maxCells = getI(val, "max_cells", c.maxCells);

    // weights
    c.weightIron      = getF(wt, "iron",      c.weightIron);
    c.weightGold      = getF(wt, "gold",      c.weightGold);
    c.weightDiamond   = getF(wt, "diamond",   c.weightDiamond);
    c.weightNetherite = getF(wt, "netherite", c.weightNetherite);

    // clamps
    c.minDamage = getF(cl, "min_damage", c.minDamage);
    c.maxDamage = getF(cl, "max_damage", c.maxDamage);
    c.minSpeed  = getF(cl, "min_speed",  c.minSpeed);
    c.maxSpeed  = getF(cl, "max_speed",  c.maxSpeed);
    c.minReach  = getF(cl, "min_reach",  c.minReach);
    c.maxReach  = getF(cl, "max_reach",  c.maxReach);
    c.minDur    = getI(cl, "min_durability", c.minDur);
    c.maxDur    = getI(cl, "max_durability", c.maxDur);
    c.minKbMul  = getF(cl, "min_knockback_mult", c.minKbMul);
    c.maxKbMul  = getF(cl, "max_knockback_mult", c.maxKbMul);
    c.minCrit   = getF(cl, "min_crit", c.minCrit);  // 0..1
    c.maxCrit   = getF(cl, "max_crit", c.maxCrit);

    // crit
    c.critEnabled   = "true".equalsIgnoreCase(crit.getOrDefault("enabled", String.valueOf(c.critEnabled)));
    c.critMultiplier= getF(crit, "multiplier", c.critMultiplier);

    // cost
    c.costMulGlobal    = getF(cost, "global", c.costMulGlobal);
    c.costMulIron      = getF(cost, "iron", c.costMulIron);
    c.costMulGold      = getF(cost, "gold", c.costMulGold);
    c.costMulDiamond   = getF(cost, "diamond", c.costMulDiamond);
    c.costMulNetherite = getF(cost, "netherite", c.costMulNetherite);

    // bonus
    c.bonusPerCellSpeedGold         = getF(bonus, "per_cell_speed_gold", c.bonusPerCellSpeedGold);
    c.bonusPerCellCritDiamond       = getF(bonus, "per_cell_crit_diamond", c.bonusPerCellCritDiamond);
    c.bonusPerCellDamageNetherite   = getF(bonus, "per_cell_damage_netherite", c.bonusPerCellDamageNetherite);
    c.bonusPerCellKnockbackNetherite= getF(bonus, "per_cell_knockback_netherite", c.bonusPerCellKnockbackNetherite);
    c.bonusPerCellDurabilityIron    = getF(bonus, "per_cell_durability_iron", c.bonusPerCellDurabilityIron);

    c.bonusCapSpeed      = getF(bonus, "cap_speed", c.bonusCapSpeed);
    c.bonusCapCrit       = getF(bonus, "cap_crit", c.bonusCapCrit);
    c.bonusCapDamage     = getF(bonus, "cap_damage", c.bonusCapDamage);
    c.bonusCapKnockback  = getF(bonus, "cap_knockback", c.bonusCapKnockback);
    c.bonusCapDurability = getF(bonus, "cap_durability", c.bonusCapDurability);

    c.bonusDiminishK   = getF(bonus, "diminish_k", c.bonusDiminishK);
    // Any parsable float is stored as is, including a negative diminish_k or a linear_frac outside
    // 0..1; no clamping happens in this class.
    c.bonusLinearFrac  = getF(bonus, "linear_frac", c.bonusLinearFrac);

    // thickness
    c.minCellThickness      = getF(thickness, "min", c.minCellThickness);
    c.defaultCellThicknessL = getF(thickness, "default_l", c.defaultCellThicknessL);
    c.defaultCellThicknessM = getF(thickness, "default_m", c.defaultCellThicknessM);
    c.defaultCellThicknessR = getF(thickness, "default_r", c.defaultCellThicknessR);
    c.maxCellThicknessL     = getF(thickness, "max_l", c.maxCellThicknessL);
    c.maxCellThicknessM     = getF(thickness, "max_m", c.maxCellThicknessM);
    c.maxCellThicknessR     = getF(thickness, "max_r", c.maxCellThicknessR);
  }

  /**
   * Float.parseFloat accepts file decimals like 2.00 as well as forms such as 1e-2; an empty
   * value, other text, or any exception returns def.
   */
  private static float getF(Map<String,String> m, String key, float def) {
    try { String s = m.get(key); return s==null? def : Float.parseFloat(s); } catch (Exception e) { return def; }
  }
  /**
   * Integer.parseInt rejects a decimal point, so max_cells = 200 loads but 200.0 falls back to
   * def; surrounding spaces are already trimmed by the parser.
   */
  private static int getI(Map<String,String> m, String key, int def) {
    try { String s = m.get(key); return s==null? def : Integer.parseInt(s); } catch (Exception e) { return def; }
  }

  // ---------- Defaults written on first run ----------
  private static String defaultToml() {
    // Written verbatim on a first run, after which these values become the loaded settings; they
    // differ from several field initializers (gold weight, max_reach, durability bounds, max_crit,
    // diminish_k, linear_frac).
    return """
# WeaponCraft balance configuration (server-authoritative)
# Created automatically if missing.

[validation]
min_cells = 4
max_cells = 200

[weights]
iron      = 2.00
gold      = 1.80
diamond   = 1.50
netherite = 2.50

[cost]
# Global "weight \u2192 cost" multiplier. If a per-material value is <= 0, it falls back to this.
global = 0.10
# Per-material overrides (optional; set <= 0 to use 'global')
iron = 0.00
gold = 0.00
diamond = 0.00
netherite = 0.01

[clamps]
# Damage vs Speed
min_damage = 4.0
max_damage = 10.0
min_speed  = 0.6
max_speed  = 2.8

# Reach vs Durability
min_reach  = 2.5
max_reach  = 4.0
min_durability = 1000
max_durability = 2000

# Knockback vs Crit Chance
min_knockback_mult = 0.8
max_knockback_mult = 2.0
min_crit = 0.00
max_crit = 0.20

[crit]
enabled = true
multiplier = 1.50

[bonus]
# Per-coarse-cell bonus rates (fractions; 0.01 == +1%)
per_cell_speed_gold = 0.010
per_cell_crit_diamond = 0.005
per_cell_damage_netherite = 0.005
per_cell_knockback_netherite = 0.005
per_cell_durability_iron = 0.020

# Caps (fractions; 0.10 == 10%)
cap_speed = 0.10
cap_crit = 0.10
cap_damage = 0.10
cap_knockback = 0.10
cap_durability = 0.10

# Diminishing curve steepness for the EXPONENTIAL segment.
# Larger = steeper falloff. 0 disables diminishing and stays linear until cap.
diminish_k = 0.30

# Linear \u2192 exponential knee as a FRACTION of the cap (0..1).
# Example: 0.30 means the first 30% of the cap is accumulated linearly,
# then the exponential kicks in.
linear_frac = 0.05

[thickness]
# Minimum and maximum allowed cell thickness per layer.
# Defaults: M layer is the current hardcoded value (= 1.0), L/R default to half of that (= 0.5),
# max for each is double of default.
min       = 0.10
default_l = 0.50
default_m = 1.00
default_r = 0.50
max_l     = 1.00
max_m     = 2.00
max_r     = 1.00
""";
  }

  // ---------- Minimal TOML-ish parser ----------
  // Supports: [sections], key = value, strip quotes, # comments.
  private static final class SimpleToml {
    /**
     * Text after the first # is dropped and the rest trimmed; a line wrapped in brackets switches
     * the current section, creating it or reusing one already seen, so repeated headers merge and
     * a later duplicate key replaces the earlier one. Keys that appear before any header go into
     * the section named by the empty string, and values stay strings for the caller to convert.
     */
    static Map<String, Map<String, String>> parse(BufferedReader r) throws Exception {
      Map<String, Map<String, String>> out = new LinkedHashMap<>();
      Map<String, String> current = out.computeIfAbsent("", k -> new LinkedHashMap<>());
      String line;
      while ((line = r.readLine()) != null) {
        line = stripComments(line).trim();
        if (line.isEmpty()) continue;
        if (line.startsWith("[") && line.endsWith("]")) {
          String sec = line.substring(1, line.length() - 1).trim();
          current = out.computeIfAbsent(sec, k -> new LinkedHashMap<>());
          continue;
        }
        int eq = line.indexOf('=');
        // eq <= 0 skips lines with no '=' and lines starting with '=', which would give an empty
        // key; only the first '=' splits, so a value may itself contain '='.
        if (eq <= 0) continue;
        String key = line.substring(0, eq).trim();
        String val = line.substring(eq + 1).trim();
        // One matching pair of double or single quotes around the whole value is removed, so a
        // value written as "1.5" in double quotes becomes 1.5; nothing inside is unescaped.
        if ((val.startsWith("\"") && val.endsWith("\"")) || (val.startsWith("'") && val.endsWith("'"))) {
          val = val.substring(1, val.length() - 1);
        }
        current.put(key, val);
      }
      return out;
    }
    private static String stripComments(String s) {
      // The first # wins even inside quotes, so a quoted value containing # is cut short.
      int i = s.indexOf('#');
      return i >= 0 ? s.substring(0, i) : s;
    }
  }
}
