/*
 * Holds the mod's settings as public fields that AutoConfig loads and saves through a Jankson
 * serializer, sorted into GUI categories by annotation. register must run before get or save,
 * because both fetch the config holder from AutoConfig. A loaded file can hold nulls, missing map
 * entries or out-of-range numbers, so ensureDefaults repairs the instance: it rebuilds missing
 * nested objects, merges default map entries without overwriting edited ones, and clamps numbers
 * to the same ranges the GUI sliders use. get runs this repair once per instance, guarded by a
 * transient flag, while save runs it before every write; getExecutionMessage reads the repaired
 * message map.
 */
package com.brirerio.mod.config;

import java.util.LinkedHashMap;
import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.JanksonConfigSerializer;
import me.shedaniel.cloth.clothconfig.shadowed.blue.endless.jankson.Comment;

/**
 * The name given here is what AutoConfig uses to find this config's file and holder, so renaming
 * it makes the mod read a different, fresh file.
 */
@Config(name = "medieval-machinery")
public final class BrireRioConfig implements ConfigData {
    /**
     * The defaults 18 damage and 26 range are repeated in ensureDefaults for a null entry, so a
     * change here should be made there too. The Comment text is written into the saved file above
     * the entry.
     */
    @Comment("MASCHINEN / MACHINES - Kanonenmunition / cannon ammunition")
    @ConfigEntry.Category("machines_cannon")
    @ConfigEntry.Gui.CollapsibleObject(startExpanded = true)
    public Cannonball stone = new Cannonball(18, 26);

    /**
     * Shares its defaults of 32 damage and 29 range with heavyIron. The null repair in
     * ensureDefaults repeats the same pair.
     */
    @ConfigEntry.Category("machines_cannon")
    @ConfigEntry.Gui.CollapsibleObject(startExpanded = true)
    public Cannonball iron = new Cannonball(32, 29);

    @ConfigEntry.Category("machines_cannon")
    @ConfigEntry.Gui.CollapsibleObject(startExpanded = true)
    public Cannonball heavyIron = new Cannonball(32, 29);

    /**
     * TNT ammunition defaults to 24 damage and 32 range, which is the longest default range of the
     * four cannonballs.
     */
    @ConfigEntry.Category("machines_cannon")
    @ConfigEntry.Gui.CollapsibleObject(startExpanded = true)
    public Cannonball tnt = new Cannonball(24, 32);

    /**
     * Holds the catapult settings as one nested object. Its float fields carry no slider bounds,
     * so they are kept in range only by the clamps in ensureDefaults.
     */
    @Comment("MASCHINEN / MACHINES - Katapult: Munition, Schaden und Blockwirkung / ammunition, damage and block effects")
    @ConfigEntry.Category("machines_catapult")
    @ConfigEntry.Gui.CollapsibleObject(startExpanded = true)
    public Catapult catapult = new Catapult();

    @Comment("Natural Dragon Knight castles / Natuerliche Drachenritterburgen (restart required)")
    @ConfigEntry.Category("worldgen")
    @ConfigEntry.Gui.RequiresRestart
    @ConfigEntry.Gui.Tooltip
    public boolean dragonKnightCastlesEnabled = true;

    /**
     * ensureDefaults clamps this to the same 16 to 256 range as the slider, so a hand-edited value
     * of 8 is read as 16.
     */
    @Comment("Castle placement grid in chunks (16 blocks each); separation is half. Larger = rarer. Restart required.")
    @ConfigEntry.Category("worldgen")
    @ConfigEntry.Gui.RequiresRestart
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 16, max = 256)
    public int dragonKnightCastleSpacingChunks = 48;

    @Comment("Automatische Drachenritter-Ueberfaelle / automatic Dragon Knight raids")
    @ConfigEntry.Category("raids")
    public boolean automaticRaidsEnabled = true;

    @ConfigEntry.Category("armies")
    public boolean armyCommandsEnabled = true;

    @ConfigEntry.Category("armies")
    public boolean armyCommandsOpOnly = false;

    /**
     * The upper bound of 1440 minutes equals 24 hours. This field is not among the values clamped
     * in ensureDefaults, so it stays within range only through the GUI slider.
     */
    @Comment("Minutes of world playtime between successful army spawns per non-OP player; 0 disables")
    @ConfigEntry.Category("armies")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 1440)
    public int armySpawnCooldownMinutes = 30;

    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 30)
    public int raidFirstDelayDays = 5;

    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 60)
    public int raidCooldownDays = 10;

    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int raidChancePercent = 30;

    /**
     * ensureDefaults clamps this to 0 to 2, matching the three levels listed in the comment, so a
     * file value of 5 is read as 2.
     */
    @Comment("Maximal erlaubte Raid-Kanonenmunition: 0 Stein, 1 schwere Eisenkugel, 2 TNT / raid cannon ammunition")
    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 2)
    public int raidCannonAmmoLevel = 0;

    @Comment("Chance auf eine Feldkanone bei starken Ueberfaellen / strong raid cannon chance")
    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int raidStrongCannonChance = 25;

    @Comment("Chance auf 1-2 Feldkanonen bei Belagerungen / siege cannon chance")
    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int raidSiegeCannonChance = 50;

    /**
     * Both active-time settings share the 0 to 1440 bound, and ensureDefaults clamps them to it.
     */
    @Comment("Aktive Burg-Spielzeit vor dem ersten Ueberfall (Minuten) / active castle time before first raid")
    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 1440)
    public int raidFirstActiveMinutes = 60;

    @Comment("Aktive Burg-Spielzeit nach einem Ueberfall (Minuten) / active castle time between raids")
    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 1440)
    public int raidCooldownActiveMinutes = 120;

    @Comment("Anwesenheit in Burgnaehe vor einem Ueberfall (Minuten) / arrival grace period")
    @ConfigEntry.Category("raids")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 120)
    public int raidArrivalGraceMinutes = 10;

    @Comment("NPC - Automatische Waffen-/Ausruestungswahl / automatic equipment selection")
    @ConfigEntry.Category("npc_general")
    public boolean automaticEquipmentSelectionEnabled = true;

    @Comment("KOENIGREICH / KINGDOM - Rekrutierung / recruitment")
    @ConfigEntry.Category("kingdom_recruitment")
    public boolean recruitmentCostsEnabled = true;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitSwordsmanEmeraldCost = 4;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitAxemanEmeraldCost = 4;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitArcherEmeraldCost = 6;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitCrossbowmanEmeraldCost = 8;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitSpearmanEmeraldCost = 6;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitCannoneerEmeraldCost = 10;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitKnightEmeraldCost = 12;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitQuartermasterEmeraldCost = 6;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitScoutEmeraldCost = 6;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitEngineerEmeraldCost = 8;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitMountedArcherEmeraldCost = 20;

    @ConfigEntry.Category("kingdom_recruitment")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int recruitMountedKnightEmeraldCost = 20;

    @Comment("KOENIGREICH / KINGDOM - Steuern / taxes")
    @ConfigEntry.Category("kingdom_tax")
    public boolean taxesEnabled = true;

    @ConfigEntry.Category("kingdom_tax")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 64)
    public int taxEmeraldsPerAdultVillager = 1;

    /**
     * ensureDefaults clamps the radius to 8 to 128, so the default of 50 passes through unchanged.
     */
    @ConfigEntry.Category("kingdom_tax")
    @ConfigEntry.BoundedDiscrete(min = 8, max = 128)
    public int taxVillagerRadius = 50;

    @ConfigEntry.Category("kingdom_tax")
    @Comment("AFK detection for taxes / AFK-Erkennung fuer Steuern (true = inactive players do not earn taxes)")
    public boolean taxAfkDetectionEnabled = true;

    @ConfigEntry.Category("kingdom_tax")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 60)
    public int taxAfkTimeoutMinutes = 5;

    @Comment("KOENIGREICH / KINGDOM - Befoerderungen / promotions")
    @ConfigEntry.Category("kingdom_promotion")
    public boolean promotionCostsEnabled = true;

    /**
     * Level bounds start at 1, while the knight, soldier, emerald and diamond requirements below
     * may be 0. ensureDefaults applies the same minimums.
     */
    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 100)
    public int captainMinimumLevel = 10;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int captainRequiredKnights = 5;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int captainEmeraldCost = 16;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 64)
    public int captainDiamondCost = 4;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 100)
    public int generalMinimumLevel = 20;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int generalRequiredKnights = 10;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 500)
    public int generalRequiredSoldiers = 25;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 256)
    public int generalEmeraldCost = 32;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 64)
    public int generalDiamondCost = 8;

    @ConfigEntry.Category("kingdom_promotion")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 30)
    public int generalCooldownDays = 3;

    /**
     * ensureDefaults enforces 5 to 300 seconds, so a capture always takes at least five seconds.
     */
    @Comment("KOENIGREICH / KINGDOM - Burguebernahme / castle capture")
    @ConfigEntry.Category("kingdom_capture")
    @ConfigEntry.BoundedDiscrete(min = 5, max = 300)
    public int castleCaptureSeconds = 30;

    @ConfigEntry.Category("kingdom_capture")
    @ConfigEntry.BoundedDiscrete(min = 2, max = 32)
    public int castleCaptureMaxDistance = 5;

    @ConfigEntry.Category("kingdom_capture")
    @ConfigEntry.BoundedDiscrete(min = 16, max = 256)
    public int castleCaptureBossbarRadius = 100;

    @Comment("MASCHINEN / MACHINES - Guillotine: Servernachrichten / server messages")
    @ConfigEntry.Category("machines_guillotine")
    public boolean broadcastExecutionMessage = true;

    /**
     * This is the key looked up in executionMessages. ensureDefaults resets it to de_de when it is
     * null or blank, but an unknown code such as it_it is kept, and getExecutionMessage then falls
     * back to en_us.
     */
    @ConfigEntry.Category("machines_guillotine")
    public String serverLanguage = "de_de";

    /**
     * ensureDefaults restores this only when it is null, so an empty string from the file is kept
     * as is.
     */
    @ConfigEntry.Category("machines_guillotine")
    public String banReason = "Im Namen des Königs hingerichtet";

    /**
     * Excluded from the GUI, so messages can only be edited in the file. ensureDefaults adds back
     * any missing default language without touching edited templates.
     */
    @ConfigEntry.Category("machines_guillotine")
    @ConfigEntry.Gui.Excluded
    public Map<String, String> executionMessages = defaultMessages();

    /**
     * transient and false on each newly created instance, so a config object read from file is
     * repaired on its first get or getExecutionMessage call.
     */
    @ConfigEntry.Category("npc_general")
    @ConfigEntry.Gui.Excluded
    private transient boolean defaultsInitialized;

    /**
     * Damage and range for one cannon ammunition type. The bounds here are enforced again by
     * ensureDefaults for values edited in the file.
     */
    public static final class Cannonball {
        @ConfigEntry.BoundedDiscrete(min = 0, max = 200)
        public int damage;

        @ConfigEntry.BoundedDiscrete(min = 4, max = 256)
        public int range;

        /**
         * The no-argument form leaves both fields at 0. ensureDefaults then raises range to at
         * least 4, while damage 0 stays valid.
         */
        public Cannonball() {
        }

        public Cannonball(int damage, int range) {
            this.damage = damage;
            this.range = range;
        }
    }

    /**
     * Catapult behavior switches, multipliers and payload values. None of the floats carry
     * annotation bounds; their limits exist only as clamps in ensureDefaults.
     */
    public static final class Catapult {
        public boolean allowUnlistedBlocks = true;
        public boolean blockDamageEnabled = true;
        public boolean allowPositivePotionEffects = true;
        public boolean allowNegativePotionEffects = true;
        public float damageMultiplier = 1.0F;
        public float blockDamageMultiplier = 1.0F;
        public float maximumAutomaticDamage = 30.0F;
        public float potionRadius = 5.0F;
        public float potionDirectHitDamage = 2.0F;
        public float potionEdgeDurationMultiplier = 0.35F;
        public float explosivePayloadExplosionPower = 4.0F;
        public float firePayloadDirectDamage = 8.0F;
        public float firePayloadRadius = 10.0F;
        public int firePayloadMaxBrokenBlocks = 3;

        /**
         * Keyed by block ID strings such as minecraft:stone. The map is excluded from the GUI and
         * only edited in the file.
         */
        @ConfigEntry.Gui.Excluded
        public Map<String, CatapultAmmo> ammunitionProfiles = defaultCatapultAmmunition();
    }

    /**
     * One thrown block's physics and damage profile, looked up by block ID in ammunitionProfiles.
     */
    public static final class CatapultAmmo {
        public float damage;
        public float blockDamage;
        public float velocityMultiplier;
        public float gravityMultiplier;
        public float drag;

        /**
         * With this constructor every value starts at 0. None of the profile fields are clamped by
         * ensureDefaults.
         */
        public CatapultAmmo() {
        }

        public CatapultAmmo(float damage, float blockDamage, float velocityMultiplier, float gravityMultiplier, float drag) {
            this.damage = damage;
            this.blockDamage = blockDamage;
            this.velocityMultiplier = velocityMultiplier;
            this.gravityMultiplier = gravityMultiplier;
            this.drag = drag;
        }
    }

    /**
     * Must be called once before get or save. Both of those look up the holder that this call
     * creates, and would find nothing without it.
     */
    public static void register() {
        AutoConfig.register(BrireRioConfig.class, JanksonConfigSerializer::new);
    }

    /**
     * Returns the holder's shared instance and repairs it only the first time, because
     * ensureDefaults sets defaultsInitialized. Later edits made through the GUI are therefore not
     * re-clamped until save runs.
     */
    public static BrireRioConfig get() {
        BrireRioConfig config = AutoConfig.getConfigHolder(BrireRioConfig.class).getConfig();
        if (!config.defaultsInitialized) {
            config.ensureDefaults();
        }
        return config;
    }

    /**
     * Unlike get, this repairs the instance on every call before writing, so the saved file always
     * holds clamped values and the merged default maps.
     */
    public static void save() {
        BrireRioConfig config = AutoConfig.getConfigHolder(BrireRioConfig.class).getConfig();
        config.ensureDefaults();
        AutoConfig.getConfigHolder(BrireRioConfig.class).save();
    }

    /**
     * Resolves a template in three steps: serverLanguage, then en_us, then a fixed English text.
     * With serverLanguage fr_fr the French entry is used; with it_it the lookup returns null and
     * en_us is used. Every %player% in the template is replaced.
     */
    public String getExecutionMessage(String playerName) {
        if (!defaultsInitialized) {
            ensureDefaults();
        }

        // executionMessages is non-null here because ensureDefaults has run on this instance.
        String template = executionMessages.get(serverLanguage);
        // A blank template counts as missing, so an entry set to an empty string in the file also
        // falls through to en_us.
        if (template == null || template.isBlank()) {
            template = executionMessages.get("en_us");
        }
        // Reached only if the en_us entry was also edited to blank, since ensureDefaults re-adds
        // that key whenever it is absent.
        if (template == null || template.isBlank()) {
            template = "%player% was executed by guillotine.";
        }

        return template.replace("%player%", playerName);
    }

    /**
     * Brings a loaded instance into a consistent state: it rebuilds null objects, merges default
     * map entries and clamps numbers. It finishes by marking the instance repaired.
     */
    private void ensureDefaults() {
        // A file without a catapult section can leave this null, and every later line dereferences
        // catapult, so it must be rebuilt first.
        if (catapult == null) {
            catapult = new Catapult();
        }
        if (catapult.ammunitionProfiles == null) {
            catapult.ammunitionProfiles = defaultCatapultAmmunition();
        } else {
            // putIfAbsent only fills keys that are absent or mapped to null, so edited profiles
            // survive. A file listing only oak_planks gets the other eight default blocks added
            // back.
            defaultCatapultAmmunition().forEach(catapult.ammunitionProfiles::putIfAbsent);
        }
        // A damage multiplier of 25 becomes 20 and -1 becomes 0. The bounds used here exist only
        // in this method, not in annotations.
        catapult.damageMultiplier = clampFloat(catapult.damageMultiplier, 0.0F, 20.0F);
        catapult.blockDamageMultiplier = clampFloat(catapult.blockDamageMultiplier, 0.0F, 20.0F);
        catapult.maximumAutomaticDamage = clampFloat(catapult.maximumAutomaticDamage, 1.0F, 200.0F);
        catapult.potionRadius = clampFloat(catapult.potionRadius, 1.0F, 16.0F);
        catapult.potionDirectHitDamage = clampFloat(catapult.potionDirectHitDamage, 0.0F, 50.0F);
        // Held to 0 to 1 so the multiplier can only shorten effect duration, never extend it.
        catapult.potionEdgeDurationMultiplier = clampFloat(catapult.potionEdgeDurationMultiplier, 0.0F, 1.0F);
        catapult.explosivePayloadExplosionPower = clampFloat(catapult.explosivePayloadExplosionPower, 0.0F, 8.0F);
        catapult.firePayloadDirectDamage = clampFloat(catapult.firePayloadDirectDamage, 0.0F, 50.0F);
        catapult.firePayloadRadius = clampFloat(catapult.firePayloadRadius, 1.0F, 16.0F);
        catapult.firePayloadMaxBrokenBlocks = clamp(catapult.firePayloadMaxBrokenBlocks, 0, 8);
        // These int clamps repeat the BoundedDiscrete ranges for values typed into the file, e.g.
        // raidChancePercent 150 becomes 100 and -5 becomes 0.
        dragonKnightCastleSpacingChunks = clamp(dragonKnightCastleSpacingChunks, 16, 256);
        raidFirstDelayDays = clamp(raidFirstDelayDays, 0, 30);
        raidCooldownDays = clamp(raidCooldownDays, 1, 60);
        raidChancePercent = clamp(raidChancePercent, 0, 100);
        raidCannonAmmoLevel = clamp(raidCannonAmmoLevel, 0, 2);
        raidStrongCannonChance = clamp(raidStrongCannonChance, 0, 100);
        raidSiegeCannonChance = clamp(raidSiegeCannonChance, 0, 100);
        raidFirstActiveMinutes = clamp(raidFirstActiveMinutes, 0, 1440);
        raidCooldownActiveMinutes = clamp(raidCooldownActiveMinutes, 0, 1440);
        raidArrivalGraceMinutes = clamp(raidArrivalGraceMinutes, 0, 120);
        recruitSwordsmanEmeraldCost = clamp(recruitSwordsmanEmeraldCost, 0, 256);
        recruitAxemanEmeraldCost = clamp(recruitAxemanEmeraldCost, 0, 256);
        recruitArcherEmeraldCost = clamp(recruitArcherEmeraldCost, 0, 256);
        recruitCrossbowmanEmeraldCost = clamp(recruitCrossbowmanEmeraldCost, 0, 256);
        recruitSpearmanEmeraldCost = clamp(recruitSpearmanEmeraldCost, 0, 256);
        recruitCannoneerEmeraldCost = clamp(recruitCannoneerEmeraldCost, 0, 256);
        recruitKnightEmeraldCost = clamp(recruitKnightEmeraldCost, 0, 256);
        recruitQuartermasterEmeraldCost = clamp(recruitQuartermasterEmeraldCost, 0, 256);
        recruitScoutEmeraldCost = clamp(recruitScoutEmeraldCost, 0, 256);
        recruitEngineerEmeraldCost = clamp(recruitEngineerEmeraldCost, 0, 256);
        recruitMountedArcherEmeraldCost = clamp(recruitMountedArcherEmeraldCost, 0, 256);
        recruitMountedKnightEmeraldCost = clamp(recruitMountedKnightEmeraldCost, 0, 256);
        taxEmeraldsPerAdultVillager = clamp(taxEmeraldsPerAdultVillager, 0, 64);
        taxVillagerRadius = clamp(taxVillagerRadius, 8, 128);
        taxAfkTimeoutMinutes = clamp(taxAfkTimeoutMinutes, 1, 60);
        captainMinimumLevel = clamp(captainMinimumLevel, 1, 100);
        captainRequiredKnights = clamp(captainRequiredKnights, 0, 100);
        captainEmeraldCost = clamp(captainEmeraldCost, 0, 256);
        captainDiamondCost = clamp(captainDiamondCost, 0, 64);
        generalMinimumLevel = clamp(generalMinimumLevel, 1, 100);
        generalRequiredKnights = clamp(generalRequiredKnights, 0, 100);
        generalRequiredSoldiers = clamp(generalRequiredSoldiers, 0, 500);
        generalEmeraldCost = clamp(generalEmeraldCost, 0, 256);
        generalDiamondCost = clamp(generalDiamondCost, 0, 64);
        generalCooldownDays = clamp(generalCooldownDays, 0, 30);
        castleCaptureSeconds = clamp(castleCaptureSeconds, 5, 300);
        castleCaptureMaxDistance = clamp(castleCaptureMaxDistance, 2, 32);
        castleCaptureBossbarRadius = clamp(castleCaptureBossbarRadius, 16, 256);

        // Null cannonballs are rebuilt before the clamps below, which dereference all four. The
        // defaults match the field initializers.
        if (stone == null) {
            stone = new Cannonball(18, 26);
        }
        if (iron == null) {
            iron = new Cannonball(32, 29);
        }
        if (heavyIron == null) {
            heavyIron = new Cannonball(32, 29);
        }
        if (tnt == null) {
            tnt = new Cannonball(24, 32);
        }

        // With the no-argument constructor, range 0 is raised to 4 while damage 0 is left as is.
        stone.damage = clamp(stone.damage, 0, 200);
        stone.range = clamp(stone.range, 4, 256);
        iron.damage = clamp(iron.damage, 0, 200);
        iron.range = clamp(iron.range, 4, 256);
        heavyIron.damage = clamp(heavyIron.damage, 0, 200);
        heavyIron.range = clamp(heavyIron.range, 4, 256);
        tnt.damage = clamp(tnt.damage, 0, 200);
        tnt.range = clamp(tnt.range, 4, 256);

        // A blank value is treated like null so getExecutionMessage never looks up an empty key.
        if (serverLanguage == null || serverLanguage.isBlank()) {
            serverLanguage = "de_de";
        }
        if (banReason == null) {
            banReason = "Im Namen des Königs hingerichtet";
        }
        // As with the ammunition map, a missing map is replaced and an existing one only gains
        // missing languages.
        if (executionMessages == null) {
            executionMessages = defaultMessages();
        } else {
            defaultMessages().forEach(executionMessages::putIfAbsent);
        }
        // Set last, so the flag is only true once every repair above has been applied.
        defaultsInitialized = true;
    }

    /**
     * Applies the upper bound with min first, then the lower bound with max, e.g. 25 in 0 to 20
     * gives 20 and -3 gives 0. If minimum exceeds maximum, the result is minimum.
     */
    private static float clampFloat(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Builds a new map on each call, so merging never shares default instances with the live
     * config. LinkedHashMap keeps insertion order, so entries run from light wood to heavy blocks
     * when written.
     */
    private static Map<String, CatapultAmmo> defaultCatapultAmmunition() {
        Map<String, CatapultAmmo> map = new LinkedHashMap<>();

        // Fields are damage, block damage, velocity multiplier, gravity multiplier and drag, in
        // that order. Lighter blocks fly faster and fall slower, e.g. planks use 1.15 velocity
        // against 0.62 for an anvil.
        map.put("minecraft:oak_planks", new CatapultAmmo(3.0F, 0.30F, 1.15F, 0.90F, 0.010F));
        map.put("minecraft:oak_log", new CatapultAmmo(6.0F, 0.80F, 1.05F, 0.95F, 0.010F));
        map.put("minecraft:sandstone", new CatapultAmmo(8.0F, 1.20F, 1.05F, 0.95F, 0.010F));

        map.put("minecraft:cobblestone", new CatapultAmmo(14.0F, 2.50F, 1.00F, 1.00F, 0.010F));
        map.put("minecraft:stone", new CatapultAmmo(16.0F, 3.00F, 0.98F, 1.02F, 0.010F));
        map.put("minecraft:deepslate", new CatapultAmmo(20.0F, 4.20F, 0.90F, 1.10F, 0.012F));

        // The heaviest group deals 30 to 36 damage but has the lowest velocity and highest gravity
        // and drag.
        map.put("minecraft:iron_block", new CatapultAmmo(30.0F, 6.00F, 0.72F, 1.22F, 0.016F));
        map.put("minecraft:obsidian", new CatapultAmmo(34.0F, 8.00F, 0.66F, 1.28F, 0.018F));
        map.put("minecraft:anvil", new CatapultAmmo(36.0F, 7.00F, 0.62F, 1.32F, 0.020F));
        return map;
    }

    /**
     * Same order of operations as clampFloat, e.g. castleCaptureSeconds 400 with bounds 5 to 300
     * gives 300.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Returns a new map on each call, so putIfAbsent in ensureDefaults copies entries into the
     * config without aliasing this map.
     */
    private static Map<String, String> defaultMessages() {
        Map<String, String> messages = new LinkedHashMap<>();
        messages.put("de_de", "%player% wurde im Namen des Königs zum Tode verurteilt und durch die Guillotine hingerichtet.");
        // This entry is the first fallback in getExecutionMessage, and ensureDefaults re-adds it
        // whenever it is absent.
        messages.put("en_us", "%player% was sentenced to death in the name of the King and executed by guillotine.");
        messages.put("fr_fr", "%player% a été condamné à mort au nom du Roi et exécuté par la guillotine.");
        messages.put("es_es", "%player% fue condenado a muerte en nombre del Rey y ejecutado en la guillotina.");
        return messages;
    }
}
