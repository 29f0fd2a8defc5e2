/**
 * Holds fixed tables that map sprite slots to named animation sequences and their frame tags, and
 * loads those sequences on demand. loadSpriteGroup takes a group index, looks up the slots in that
 * group and, for each one, asks the given ImageSetLoader for every sequence named for that slot,
 * storing the results in sprites. indexOf turns a frame tag into a position within a slot, and
 * that position also indexes the slot's row in sprites. The tables are parallel: spriteNames and
 * frameIndexes both have 25 rows with matching lengths, one per slot of sprites.
 */
final class SpriteTable {

    /**
     * Indexed first by slot and then by sequence position; a slot's row stays null until its group
     * has been loaded.
     */
    public static SpriteSheet sprites[][];
    public static String[] spriteFiles;
    /**
     * Six groups of slot numbers; together they list every slot from 0 to 24 exactly once, so
     * loading all six groups fills every row of sprites.
     */
    private static int[][] groupIndexes;
    /**
     * One row per slot, listing the names handed to the loader; the order of a row fixes the order
     * of that slot's row in sprites.
     */
    private static String[][] spriteNames;
    /**
     * Frame tags parallel to spriteNames: each row has as many entries as its name row, and entry
     * i tags sequence i of that slot.
     */
    private static int[][] frameIndexes;

    public SpriteTable() {
    }

    private static void loadSprite(int slot, ImageSetLoader sri, boolean loadPalette) {
        if (slot < 0 || slot >= sprites.length)
            try {
                throw new Exception();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        int n = spriteNames[slot].length;
        // A fresh array replaces any row from an earlier load, so loading a group again swaps in
        // newly fetched sequences.
        sprites[slot] = new SpriteSheet[n];
        for (int i = 0; i < n; i++) {
            // Position i here lines up with frameIndexes[slot][i], which is what lets indexOf
            // results be used directly on this row.
            sprites[slot][i] = sri.getSequence(spriteNames[slot][i]);
        }
    }

    public static void loadSpriteGroup(int group, ImageSetLoader sri) {
        if (group < 0 || group >= groupIndexes.length)
            try {
                throw new Exception();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        int[] slots = groupIndexes[group];
        int i = 0;
        // Slots are loaded in the order the group lists them; for group 1 that is 9, 7, 4, then 8.
        for (int n = slots.length; i < n; i++) {
            loadSprite(slots[i], sri, false);
        }
    }

    /**
     * Scans the slot's tag row linearly and returns the first match; indexOf(0, 11) finds 11 at
     * position 6, which is shark-wrestle, while indexOf(11, 2) returns -1 because the mine row
     * holds only tag 1.
     */
    public static int indexOf(int spriteId, int frameTag) {
        if (spriteId < 0 || spriteId >= spriteNames.length)
            try {
                throw new Exception();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        int n = frameIndexes[spriteId].length;
        for (int i = 0; i < n; i++) {
            if (frameIndexes[spriteId][i] == frameTag)
                return i;
        }
        return -1;
    }

    static  {
        // Twenty-five slots, one per row of spriteNames and frameIndexes.
        sprites = new SpriteSheet[25][];
        // Six paths, the same count as the groups below.
        spriteFiles = new String[]{
                "/shark.is", "/smallfish.is", "/bigfish.is",
                "/people.is", "/misc.is", "/bonus.is"
        };
        groupIndexes = (new int[][]{
                {0}, {9, 7, 4, 8}, {3, 17, 6, 5, 2}, {1, 12, 13, 16, 21, 22, 24}, {10, 11, 14, 15, 18, 20, 19},
                {23}
        });
        spriteNames = (new String[][]{
                {
                    "shark-swim", "shark-turn", "shark-bite", "shark-charge", "shark-damage",
                    "shark-death", "shark-wrestle"
                }, {
                    "swimmermale-swim", "swimmermale-struck", "swimmermale-turn", "swimmermale-panic"
                }, {
                    "tuna-swim", "tuna-damage", "tuna-turn"
                }, {
                    "barracuda-swim", "barracuda-damage", "barracuda-turn"
                }, {
                    "sardine-swim"
                }, {
                    "sailfish-swim", "sailfish-damage", "sailfish-turn"
                }, {
                    "jellyfish-swim", "jellyfish-death"
                }, {
                    "puffer-swim", "puffer-damage", "puffer-turn", "puffer-puff", "puffer-puffswim",
                    "puffer-puffturn"
                }, {
                    "tropical1-swim", "tropical2-swim", "tropical3-swim"
                }, {
                    "anglerfish-swim", "anglerfish-turn", "anglerfish-damage", "anglerfish-attack"
                }, {
                    "bird1-fly", "bird-float"
                }, {
                    "mine-swim"
                }, {
                    "swimmerfemale-swim", "swimmerfemale-struck", "swimmerfemale-turn", "swimmerfemale-panic"
                }, {
                    "diverknife-swim", "diverknife-attack", "diverknife-struck", "diverknife-turn", "diverknife-tanks"
                }, {
                    "penguin-anim-swim", "penguin-anim-glide", "penguin-anim-struck", "penguin-anim-turn"
                }, {
                    "fishingboat-static"
                }, {
                    "fisherman-static", "fisherman-fall", "fisherman-struck", "fisherman-treadwater"
                }, {
                    "blobfish-swim", "blobfish-turn", "blobfish-damage"
                }, {
                    "sub-static", "sub-turn", "sub-attack", "sub-destroyed", "sub-debris1", "sub-debris2"
                }, {
                    "dynamite-static"
                }, {
                    "sub-torpedo"
                }, {
                    "hunter-static", "hunter-fall", "hunter-throw", "hunter-struck", "hunter-treadwater"
                }, {
                    "huntingboat-static"
                }, {
                    "bonus"
                }, {
                    "buoy"
                }
        });
        // Several slots reuse the same tag values, such as 2 for swimming and 7 for damage or
        // struck, so a tag alone does not identify a slot.
        frameIndexes = (new int[][]{
                {
                    2, 3, 4, 5, 6, 7, 11
                }, {
                    2, 7, 3, 12
                }, {
                    2, 7, 3
                }, {
                    2, 7, 3
                }, {
                    2
                }, {
                    2, 7, 3
                }, {
                    2, 7
                }, {
                    2, 7, 3, 9, 18, 19
                }, {
                    2, 16, 17
                }, {
                    2, 3, 7, 9
                }, {
                    8, 1
                }, {
                    1
                }, {
                    2, 7, 3, 12
                }, {
                    2, 9, 7, 3, 14
                }, {
                    2, 13, 7, 3
                }, {
                    1
                }, {
                    1, 10, 7, 2
                }, {
                    2, 3, 7
                }, {
                    2, 3, 9, 7, 14, 15
                }, {
                    1
                }, {
                    1
                }, {
                    1, 10, 9, 7, 2
                }, {
                    1
                }, {
                    1
                }, {
                    1
                }
        });
    }

}
