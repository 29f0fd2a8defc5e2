/**
 * Static tables that load and index sprite animation sequences. Sprites 0 to 24 are split into six
 * groups, each sprite in exactly one; loadGroup loads every sprite of a group through the given
 * ImageSetLoader, filling sprites[sprite] with one SpriteSheet per name in that sprite's
 * spriteNames row, in the same order. indexOfAnim then maps an animation id to a position in that
 * array through spriteAnims.
 */
final class ResourceTables {
    /**
     * Rows start null and loadSprite fills them; loading a sprite again replaces its row with a
     * new array.
     */
    public static SpriteSheet[][] sprites = new SpriteSheet[25][];
    public static String[] imageSetFiles = new String[]{"/shark.is", "/smallfish.is", "/bigfish.is", "/people.is", "/misc.is", "/bonus.is"};
    /**
     * Row g lists the sprite indices loaded by loadGroup(g); together the rows cover 0 to 24 once
     * each.
     */
    private static int[][] groupMembers = new int[][]{{0}, {9, 7, 4, 8}, {3, 17, 6, 5, 2}, {1, 12, 13, 16, 21, 22, 24}, {10, 11, 14, 15, 18, 20, 19}, {23}};
    /**
     * Row i holds the sequence names for sprite i; its length gives the number of SpriteSheet
     * entries.
     */
    private static String[][] spriteNames = new String[][]{{"shark-swim", "shark-turn", "shark-bite", "shark-charge", "shark-damage", "shark-death", "shark-wrestle"}, {"swimmermale-swim", "swimmermale-struck", "swimmermale-turn", "swimmermale-panic"}, {"tuna-swim", "tuna-damage", "tuna-turn"}, {"barracuda-swim", "barracuda-damage", "barracuda-turn"}, {"sardine-swim"}, {"sailfish-swim", "sailfish-damage", "sailfish-turn"}, {"jellyfish-swim", "jellyfish-death"}, {"puffer-swim", "puffer-damage", "puffer-turn", "puffer-puff", "puffer-puffswim", "puffer-puffturn"}, {"tropical1-swim", "tropical2-swim", "tropical3-swim"}, {"anglerfish-swim", "anglerfish-turn", "anglerfish-damage", "anglerfish-attack"}, {"bird1-fly", "bird-float"}, {"mine-swim"}, {"swimmerfemale-swim", "swimmerfemale-struck", "swimmerfemale-turn", "swimmerfemale-panic"}, {"diverknife-swim", "diverknife-attack", "diverknife-struck", "diverknife-turn", "diverknife-tanks"}, {"penguin-anim-swim", "penguin-anim-glide", "penguin-anim-struck", "penguin-anim-turn"}, {"fishingboat-static"}, {"fisherman-static", "fisherman-fall", "fisherman-struck", "fisherman-treadwater"}, {"blobfish-swim", "blobfish-turn", "blobfish-damage"}, {"sub-static", "sub-turn", "sub-attack", "sub-destroyed", "sub-debris1", "sub-debris2"}, {"dynamite-static"}, {"sub-torpedo"}, {"hunter-static", "hunter-fall", "hunter-throw", "hunter-struck", "hunter-treadwater"}, {"huntingboat-static"}, {"bonus"}, {"buoy"}};
    /**
     * Row i matches row i of spriteNames entry by entry, giving each sequence its animation id.
     */
    private static int[][] spriteAnims = new int[][]{{2, 3, 4, 5, 6, 7, 11}, {2, 7, 3, 12}, {2, 7, 3}, {2, 7, 3}, {2}, {2, 7, 3}, {2, 7}, {2, 7, 3, 9, 18, 19}, {2, 16, 17}, {2, 3, 7, 9}, {8, 1}, {1}, {2, 7, 3, 12}, {2, 9, 7, 3, 14}, {2, 13, 7, 3}, {1}, {1, 10, 7, 2}, {2, 3, 7}, {2, 3, 9, 7, 14, 15}, {1}, {1}, {1, 10, 9, 7, 2}, {1}, {1}, {1}};

    public ResourceTables() {
    }

    /**
     * sprite must be 0 to 24; a value outside is reported with a stack trace before the table
     * lookup.
     */
    private static void loadSprite(int sprite, ImageSetLoader loader, boolean flag) {
        if(sprite < 0 || sprite >= 25) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int count = spriteNames[sprite].length;
        sprites[sprite] = new SpriteSheet[count];

        for(int index = 0; index < count; ++index) {
            // Entry index of the new row holds the sequence named at the same index, so it lines
            // up with spriteAnims.
            sprites[sprite][index] = loader.getSequence(spriteNames[sprite][index]);
        }

    }

    public static void loadGroup(int group, ImageSetLoader loader) {
        // group must be 0 to 5, one per row of groupMembers.
        if(group < 0 || group >= 6) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int count = groupMembers[group].length;

        for(int index = 0; index < count; ++index) {
            loadSprite(groupMembers[group][index], loader, false);
        }

    }

    public static int indexOfAnim(int sprite, int anim) {
        if(sprite < 0 || sprite >= 25) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int count = spriteAnims[sprite].length;

        // Linear search for the first matching id: sprite 9 with id 7 gives 2 (anglerfish-damage),
        // and sprite 0 with id 11 gives 6.
        for(int index = 0; index < count; ++index) {
            if(spriteAnims[sprite][index] == anim) {
                return index;
            }
        }

        // Returns -1 when the sprite has no entry with this animation id.
        return -1;
    }
}
