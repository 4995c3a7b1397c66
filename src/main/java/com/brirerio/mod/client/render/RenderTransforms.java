/*
 * Holds a fixed table of placement presets that client rendering code looks up, either through a
 * named static accessor or through get with a Target constant. Each preset is an immutable
 * Transform built once during class initialisation. Each preset has three translation values,
 * three rotation values and a uniform scale. Every accessor returns the same shared instance on
 * each call, so callers read the values and never get a fresh copy. Nothing is mutable, so lookups
 * need no call order or setup and can be made from any thread after the class has loaded.
 */
package com.brirerio.mod.client.render;

/**
 * A non-instantiable holder class: all state is the static final constants below, and both ways of
 * reading a preset, the named accessor and get, reach the same object.
 */
public final class RenderTransforms {
    /**
     * Arguments follow the Transform constructor order: translation x, y, z as doubles, then
     * rotation x, y, z, then scale. Swapping any two positions silently moves or turns the model
     * instead of failing to compile, since every slot takes a number.
     */
    private static final Transform NORMAL = new Transform(0.46D, 0.52D, 0.5D, 72.0F, 7.0F, -1.0F, 0.62F);
    /**
     * The rotation x argument is computed in double and then narrowed: 267 - 29.3 gives 237.7,
     * cast to float as 237.7F.
     */
    private static final Transform CARRIED = new Transform(0.3D, 0.59D, 0.54D, (float) (267 - 29.3), 254.0F, 3.0F, 0.71F);
    /**
     * The mixed int and float expressions resolve as follows. 15 * 2 is cast to 30.0F. 45 + 180 is
     * the int 225, which widens to 225.0F. The zero is cast to 0.0F. 0.41F * 2F gives a scale of
     * about 0.82F.
     */
    private static final Transform BASKET_GUI = new Transform(0.5D, 0.22D, 0.5D, (float) (15 * 2), 45 + 180, (float) (0), 0.41F * 2F);

    private static final Transform BASKET_FIRST_PERSON = new Transform(1.58D, 0.27D, -0.33D, -8.0F, 180.0F, -5.0F, 1.0F);
    private static final Transform BASKET_CARRY_FIRST_PERSON = new Transform(0.0D, -0.38D, -1.14D, 24.0F, 270.0F, -2.0F, 0.86F);
    /**
     * The rotation expressions evaluate to 15.0F (7.5F * 2F) and -160.0F (-80 * 2F, with the int
     * promoted to float). The scale is 0.57F / 2F, about 0.285F.
     */
    private static final Transform ROYAL_GUILLOTINE_GUI = new Transform(0.5D, 0.13D, 0.5D, 7.5F * 2F, -80 * 2F, 0.0F, 0.57F / 2F);
    /**
     * Translation x is 0.31 * 2 = 0.62. The three int zeros for rotation widen to 0.0F, so this
     * preset only shifts and scales. The scale is 0.47F / 2F, about 0.235F.
     */
    private static final Transform ROYAL_GUILLOTINE_FIRST_PERSON = new Transform((double) (0.31 * 2), 0.12D, 0.5D, 0, 0, 0, 0.47F / 2F);
    /**
     * Shares the 0.47F / 2F scale with the first-person guillotine preset. The two remain separate
     * constants, so changing one does not change the other.
     */
    private static final Transform ROYAL_GUILLOTINE_THIRD_PERSON = new Transform((double) (0.39), 0.4D, (double) (0.28), 63.0F, 0.0F, 0.0F, 0.47F / 2F);

    /**
     * Scale 0.52F and a rotation z of 90.0F. wheelGroundItem below is another preset with rotation
     * z 90.0F but a different offset and scale, so the two lookups are not interchangeable.
     */
    private static final Transform WHEEL_GROUND = new Transform(0.93D, -0.51D, 0.18D, 0.0F, 0.0F, 90.0F, 0.52F);
    /**
     * One of four per-direction wall presets that all use scale 0.50F. They differ in offset and
     * in how the rotation is split across axes. Translation values are stored exactly as written,
     * including their long decimal tails.
     */
    private static final Transform WHEEL_WALL_WEST = new Transform(-0.1400000000000005D, -0.05D, 0.5400000000000004D, 0.0F, 90.0F, 10.0F, 0.50F);
    private static final Transform WHEEL_WALL_NORTH = new Transform(0.8200000000000001D, -0.09D, -0.35000000000000014D, -10.0F, -90.0F, 0.0F, 0.50F);
    private static final Transform WHEEL_WALL_EAST = new Transform(0.6399999999999999D, 0.039999999999999925D, -0.019999999999999976D, 0.0F, 90.0F, -10.0F, 0.50F);
    private static final Transform WHEEL_WALL_SOUTH = new Transform(0.3099999999999996D, 0.01D, 0.8000000000000006D, 10.0F, 90.0F, 0.0F, 0.50F);
    /**
     * Scale 0.5500002F differs from 0.55F only in the last float digits; any comparison against
     * WHEEL_FIXED's 0.55F by equality will see them as different.
     */
    private static final Transform WHEEL_GUI = new Transform(1.17D, 0.14D, 0.51D, 25.0F, 225.0F, 0.0F, 0.5500002F);
    private static final Transform WHEEL_FIRST_PERSON = new Transform(0.7200000000000001D, -0.13999999999999999D, 0.55D, 11.0F, 87.0F, -12.0F, 0.61F);
    private static final Transform WHEEL_THIRD_PERSON = new Transform(0.22, 1.14, 0.58D, -113.0F, 90.0F, -10.0F, 0.45000005F);
    private static final Transform WHEEL_FIXED = new Transform(0.18D, 0.030000000000000013D, 1.06D, 0.0F, 90.0F, 0.0F, 0.55F);
    private static final Transform WHEEL_GROUND_ITEM = new Transform(0.47D, 0.2D, 0.5D, 0.0F, 0.0F, 90.0F, 0.39999998F);

    private static final Transform FIELD_CANNON_GUI = new Transform(0.48D, 0.20D, 0.5D, 18.0F, -130.0F, 0.0F, 0.33F);
    /**
     * Translation z is 0.19D * 2, which is 0.38.
     */
    private static final Transform FIELD_CANNON_FIRST_PERSON = new Transform(0.5D, 0.05D, 0.19D * 2, 0.0F, 180.0F, 0.0F, 0.3F);
    private static final Transform FIELD_CANNON_THIRD_PERSON = new Transform(0.5D, 0.5400000000000004D, 0.10999999999999985D, 50.0F, 180.0F, 0.0F, 0.28F);
    private static final Transform FIELD_CANNON_FIXED = new Transform(0.6500000000000001D, 0.22D, -0.4800000000000006D, 0.0F, 90.0F, 0.0F, 0.31F);
    private static final Transform FIELD_CANNON_GROUND = new Transform(0.5D, 0.27000000000000013D, 0.5D, 0.0F, 90.0F, 0.0F, 0.34999993F);

    private static final Transform DECO_FIELD_CANNON_GUI = new Transform(0.6800000000000002D, 0.18D, 0.5D, 21.0F, -72.0F, -2.0F, 0.3000002F);
    /**
     * The int arguments 0, 5 and 0 widen to rotation values 0.0F, 5.0F and 0.0F. Translation z is
     * 0.2D * 2, which is 0.4.
     */
    private static final Transform DECO_FIELD_CANNON_FIRST_PERSON = new Transform(0.5D, 0.08D, 0.2D * 2, 0, 5, 0, 0.34F);
    private static final Transform DECO_FIELD_CANNON_THIRD_PERSON = new Transform(0.49D, 0.7700000000000006D, 0.19999999999999984D, 72.0F, 0.0F, 0.0F, 0.32F);
    private static final Transform DECO_FIELD_CANNON_FIXED = new Transform(0.3599999999999999D, 0.27D, -0.5000000000000006D, 0.0F, 90.0F, 0.0F, 0.31000003F);
    private static final Transform DECO_FIELD_CANNON_GROUND = new Transform(0.5D, 0.28000000000000014D, 0.5D, 0.0F, 90.0F, 0.0F, 0.34999996F);

    private static final Transform FORTRESS_CANNON_GUI = new Transform(0.50D, 0.20D, 0.5D, 18.0F, -130.0F, 0.0F, 0.40F);
    private static final Transform FORTRESS_CANNON_FIRST_PERSON = new Transform(0.6D, 0.1D, 0.43D, 0.0F, 180.0F, 0.0F, 0.40F);
    private static final Transform FORTRESS_CANNON_THIRD_PERSON = new Transform(0.49D, 0.7500000000000004D, 0.1899999999999999D, 80.0F, 0.0F, 0.0F, 0.39F);
    private static final Transform FORTRESS_CANNON_FIXED = new Transform(-0.5300000000000006D, 0.22D, 0.5D, 0.0F, -90.0F, 0.0F, 0.39F);
    private static final Transform FORTRESS_CANNON_GROUND = new Transform(0.5D, 0.2600000000000001D, 0.5D, 0.0F, 90.0F, 0.0F, 0.39999995F);

    private static final Transform DECO_FORTRESS_CANNON_GUI = new Transform(0.5D, 0.18D, 0.5D, -4.0F, -69.0F, 0.0F, 0.41F);
    /**
     * Holds the same seven values as FORTRESS_CANNON_FIRST_PERSON but is a distinct instance.
     * Editing one preset leaves the other unchanged, and reference equality between them is false.
     */
    private static final Transform DECO_FORTRESS_CANNON_FIRST_PERSON = new Transform(0.6D, 0.1D, 0.43D, 0.0F, 180.0F, 0.0F, 0.40F);
    private static final Transform DECO_FORTRESS_CANNON_THIRD_PERSON = new Transform(0.49D, 0.7000000000000004D, 0.34D, 70.0F, 0.0F, 0.0F, 0.39999998F);
    private static final Transform DECO_FORTRESS_CANNON_FIXED = new Transform(-0.5200000000000006D, 0.19999999999999998D, 0.53D, 0.0F, -90.0F, 0.0F, 0.39F);
    private static final Transform DECO_FORTRESS_CANNON_GROUND = new Transform(0.55D, 0.21000000000000008D, 0.5D, 0.0F, 90.0F, 0.0F, 0.37999997F);

    /**
     * The 0L argument is a long literal that widens implicitly to float, giving rotation z 0.0F.
     * The other catapult presets below use the same form.
     */
    private static final Transform CATAPULT_GUI = new Transform(0.52, .18, .5, 17F, -138F, 0L, 0.15999997F);
    private static final Transform CATAPULT_FIRST_PERSON = new Transform(0.7600000000000002D, 0.09999999999999999D, 0.38D, 0F, 180F, 0L, 0.19F);
    private static final Transform CATAPULT_THIRD_PERSON = new Transform(0.49D, 0.6D, 0.20000000000000007D, 67F, 180F, 0L, 0.19F);
    private static final Transform CATAPULT_FIXED = new Transform(0.49D, 0.06999999999999998D, -0.45D, 0F, 90F, 0L, 0.20F);
    /**
     * -0L is the long value 0, since integer types have no negative zero. Both rotation x and
     * rotation z therefore become plain 0.0F, not -0.0F.
     */
    private static final Transform CATAPULT_GROUND = new Transform(0.5D, 0.2D, 0.5D, -0L, 90F, -0L, 0.22F);

    /**
     * The only preset with all offsets and rotations at zero, so applying it changes scale alone,
     * to 0.6F.
     */
    private static final Transform CATAPULT_PAYLOAD = new Transform(0.0D, 0.0D, 0.0D, 0.0F, 0.0F, 0.0F, 0.6F);

    /**
     * Private so the class cannot be instantiated; all access is through the static methods.
     */
    private RenderTransforms() {
    }

    /**
     * Returns the shared NORMAL instance, which get hands out for BASKET_THIRD_PERSON. The
     * accessor name differs from that Target name, so searching by name alone will miss the link.
     */
    public static Transform normal() {
        return NORMAL;
    }

    /**
     * Returns the shared CARRIED instance, which get maps from BASKET_CARRIED.
     */
    public static Transform carried() {
        return CARRIED;
    }

    public static Transform basketGui() {
        return BASKET_GUI;
    }

    public static Transform basketFirstPerson() {
        return BASKET_FIRST_PERSON;
    }

    public static Transform basketCarryFirstPerson() {
        return BASKET_CARRY_FIRST_PERSON;
    }

    public static Transform royalGuillotineGui() {
        return ROYAL_GUILLOTINE_GUI;
    }

    public static Transform royalGuillotineFirstPerson() {
        return ROYAL_GUILLOTINE_FIRST_PERSON;
    }

    public static Transform royalGuillotineThirdPerson() {
        return ROYAL_GUILLOTINE_THIRD_PERSON;
    }

    public static Transform wheelGround() {
        return WHEEL_GROUND;
    }

    public static Transform wheelWallWest() {
        return WHEEL_WALL_WEST;
    }

    public static Transform wheelWallNorth() {
        return WHEEL_WALL_NORTH;
    }

    public static Transform wheelWallEast() {
        return WHEEL_WALL_EAST;
    }

    public static Transform wheelWallSouth() {
        return WHEEL_WALL_SOUTH;
    }

    public static Transform wheelGui() {
        return WHEEL_GUI;
    }

    public static Transform wheelFirstPerson() {
        return WHEEL_FIRST_PERSON;
    }

    public static Transform wheelThirdPerson() {
        return WHEEL_THIRD_PERSON;
    }

    public static Transform wheelFixed() {
        return WHEEL_FIXED;
    }

    public static Transform wheelGroundItem() {
        return WHEEL_GROUND_ITEM;
    }

    public static Transform fieldCannonGui() {
        return FIELD_CANNON_GUI;
    }

    public static Transform fieldCannonFirstPerson() {
        return FIELD_CANNON_FIRST_PERSON;
    }

    public static Transform fieldCannonThirdPerson() {
        return FIELD_CANNON_THIRD_PERSON;
    }

    public static Transform fieldCannonFixed() {
        return FIELD_CANNON_FIXED;
    }

    public static Transform fieldCannonGround() {
        return FIELD_CANNON_GROUND;
    }

    public static Transform decoFieldCannonGui() {
        return DECO_FIELD_CANNON_GUI;
    }

    public static Transform decoFieldCannonFirstPerson() {
        return DECO_FIELD_CANNON_FIRST_PERSON;
    }

    public static Transform decoFieldCannonThirdPerson() {
        return DECO_FIELD_CANNON_THIRD_PERSON;
    }

    public static Transform decoFieldCannonFixed() {
        return DECO_FIELD_CANNON_FIXED;
    }

    public static Transform decoFieldCannonGround() {
        return DECO_FIELD_CANNON_GROUND;
    }

    public static Transform fortressCannonGui() {
        return FORTRESS_CANNON_GUI;
    }

    public static Transform fortressCannonFirstPerson() {
        return FORTRESS_CANNON_FIRST_PERSON;
    }

    public static Transform fortressCannonThirdPerson() {
        return FORTRESS_CANNON_THIRD_PERSON;
    }

    public static Transform fortressCannonFixed() {
        return FORTRESS_CANNON_FIXED;
    }

    public static Transform fortressCannonGround() {
        return FORTRESS_CANNON_GROUND;
    }

    public static Transform decoFortressCannonGui() {
        return DECO_FORTRESS_CANNON_GUI;
    }

    public static Transform decoFortressCannonFirstPerson() {
        return DECO_FORTRESS_CANNON_FIRST_PERSON;
    }

    public static Transform decoFortressCannonThirdPerson() {
        return DECO_FORTRESS_CANNON_THIRD_PERSON;
    }

    public static Transform decoFortressCannonFixed() {
        return DECO_FORTRESS_CANNON_FIXED;
    }

    public static Transform decoFortressCannonGround() {
        return DECO_FORTRESS_CANNON_GROUND;
    }

    public static Transform catapultGui() {
        return CATAPULT_GUI;
    }

    public static Transform catapultFirstPerson() {
        return CATAPULT_FIRST_PERSON;
    }

    public static Transform catapultThirdPerson() {
        return CATAPULT_THIRD_PERSON;
    }

    public static Transform catapultFixed() {
        return CATAPULT_FIXED;
    }

    public static Transform catapultGround() {
        return CATAPULT_GROUND;
    }

    /**
     * Zero offset and rotation, with scale 0.6F.
     */
    public static Transform catapultPayload() {
        return CATAPULT_PAYLOAD;
    }

    /**
     * Maps each Target constant to its preset by delegating to the matching named accessor, so
     * both lookup routes return the identical object. The switch expression has no default branch,
     * so adding a Target constant without a case here stops compilation. A null target throws
     * NullPointerException when the switch evaluates it.
     */
    public static Transform get(Target target) {
        return switch (target) {
            // The two basket entries map to normal() and carried() rather than to accessors named
            // after the target; every later case follows the Target name directly.
            case BASKET_THIRD_PERSON -> normal();
            case BASKET_CARRIED -> carried();
            case BASKET_GUI -> basketGui();
            case BASKET_FIRST_PERSON -> basketFirstPerson();
            case BASKET_CARRY_FIRST_PERSON -> basketCarryFirstPerson();
            case ROYAL_GUILLOTINE_GUI -> royalGuillotineGui();
            case ROYAL_GUILLOTINE_FIRST_PERSON -> royalGuillotineFirstPerson();
            case ROYAL_GUILLOTINE_THIRD_PERSON -> royalGuillotineThirdPerson();
            case WHEEL_GROUND -> wheelGround();
            case WHEEL_WALL_WEST -> wheelWallWest();
            case WHEEL_WALL_NORTH -> wheelWallNorth();
            case WHEEL_WALL_EAST -> wheelWallEast();
            case WHEEL_WALL_SOUTH -> wheelWallSouth();
            case WHEEL_GUI -> wheelGui();
            case WHEEL_FIRST_PERSON -> wheelFirstPerson();
            case WHEEL_THIRD_PERSON -> wheelThirdPerson();
            case WHEEL_FIXED -> wheelFixed();
            case WHEEL_GROUND_ITEM -> wheelGroundItem();
            case FIELD_CANNON_GUI -> fieldCannonGui();
            case FIELD_CANNON_FIRST_PERSON -> fieldCannonFirstPerson();
            case FIELD_CANNON_THIRD_PERSON -> fieldCannonThirdPerson();
            case FIELD_CANNON_FIXED -> fieldCannonFixed();
            case FIELD_CANNON_GROUND -> fieldCannonGround();
            case DECO_FIELD_CANNON_GUI -> decoFieldCannonGui();
            case DECO_FIELD_CANNON_FIRST_PERSON -> decoFieldCannonFirstPerson();
            case DECO_FIELD_CANNON_THIRD_PERSON -> decoFieldCannonThirdPerson();
            case DECO_FIELD_CANNON_FIXED -> decoFieldCannonFixed();
            case DECO_FIELD_CANNON_GROUND -> decoFieldCannonGround();
            case FORTRESS_CANNON_GUI -> fortressCannonGui();
            case FORTRESS_CANNON_FIRST_PERSON -> fortressCannonFirstPerson();
            case FORTRESS_CANNON_THIRD_PERSON -> fortressCannonThirdPerson();
            case FORTRESS_CANNON_FIXED -> fortressCannonFixed();
            case FORTRESS_CANNON_GROUND -> fortressCannonGround();
            case DECO_FORTRESS_CANNON_GUI -> decoFortressCannonGui();
            case DECO_FORTRESS_CANNON_FIRST_PERSON -> decoFortressCannonFirstPerson();
            case DECO_FORTRESS_CANNON_THIRD_PERSON -> decoFortressCannonThirdPerson();
            case DECO_FORTRESS_CANNON_FIXED -> decoFortressCannonFixed();
            case DECO_FORTRESS_CANNON_GROUND -> decoFortressCannonGround();
            case CATAPULT_GUI -> catapultGui();
            case CATAPULT_FIRST_PERSON -> catapultFirstPerson();
            case CATAPULT_THIRD_PERSON -> catapultThirdPerson();
            case CATAPULT_FIXED -> catapultFixed();
            case CATAPULT_GROUND -> catapultGround();
            case CATAPULT_PAYLOAD -> catapultPayload();
        };
    }

    /**
     * Enumerates one key per preset, in the same order as the switch in get and the constants
     * above. Every constant needs a matching case in get, and a new preset needs both an entry
     * here and a constant with accessor in the outer class.
     */
    public enum Target {
        BASKET_THIRD_PERSON,
        BASKET_CARRIED,
        BASKET_GUI,
        BASKET_FIRST_PERSON,
        BASKET_CARRY_FIRST_PERSON,
        ROYAL_GUILLOTINE_GUI,
        ROYAL_GUILLOTINE_FIRST_PERSON,
        ROYAL_GUILLOTINE_THIRD_PERSON,
        WHEEL_GROUND,
        WHEEL_WALL_WEST,
        WHEEL_WALL_NORTH,
        WHEEL_WALL_EAST,
        WHEEL_WALL_SOUTH,
        WHEEL_GUI,
        WHEEL_FIRST_PERSON,
        WHEEL_THIRD_PERSON,
        WHEEL_FIXED,
        WHEEL_GROUND_ITEM,
        FIELD_CANNON_GUI,
        FIELD_CANNON_FIRST_PERSON,
        FIELD_CANNON_THIRD_PERSON,
        FIELD_CANNON_FIXED,
        FIELD_CANNON_GROUND,
        DECO_FIELD_CANNON_GUI,
        DECO_FIELD_CANNON_FIRST_PERSON,
        DECO_FIELD_CANNON_THIRD_PERSON,
        DECO_FIELD_CANNON_FIXED,
        DECO_FIELD_CANNON_GROUND,
        FORTRESS_CANNON_GUI,
        FORTRESS_CANNON_FIRST_PERSON,
        FORTRESS_CANNON_THIRD_PERSON,
        FORTRESS_CANNON_FIXED,
        FORTRESS_CANNON_GROUND,
        DECO_FORTRESS_CANNON_GUI,
        DECO_FORTRESS_CANNON_FIRST_PERSON,
        DECO_FORTRESS_CANNON_THIRD_PERSON,
        DECO_FORTRESS_CANNON_FIXED,
        DECO_FORTRESS_CANNON_GROUND,
        CATAPULT_GUI,
        CATAPULT_FIRST_PERSON,
        CATAPULT_THIRD_PERSON,
        CATAPULT_FIXED,
        CATAPULT_GROUND,
        CATAPULT_PAYLOAD
    }

    /**
     * Immutable value object: all fields are public final, and the constructor is private. Only
     * the enclosing class can create instances, so the presets defined above are the only
     * Transforms that exist.
     */
    public static final class Transform {
        /**
         * Translation is held in double while rotation and scale use float. Callers that combine
         * them with other math get the mixed-precision rules of Java arithmetic.
         */
        public final double translationX;
        public final double translationY;
        public final double translationZ;
        /**
         * The three rotation fields are stored as given. Values outside any single turn, such as
         * 267 - 29.3 or -160, are kept as-is and never wrapped or normalised here.
         */
        public final float rotationX;
        public final float rotationY;
        public final float rotationZ;
        /**
         * A single uniform factor for all axes. The presets only use positive values, ranging from
         * about 0.16F for CATAPULT_GUI to 1.0F for BASKET_FIRST_PERSON.
         */
        public final float scale;

        /**
         * Copies each argument into its field with no validation or clamping, so whatever numbers
         * a preset passes are exactly what callers read back.
         */
        private Transform(double x, double y, double z, float rx, float ry, float rz, float scale) {
            this.translationX = x;
            this.translationY = y;
            this.translationZ = z;
            this.rotationX = rx;
            this.rotationY = ry;
            this.rotationZ = rz;
            this.scale = scale;
        }
    }
}
