/*
 * Places child widgets in a grid whose rows are the groups and whose cells hold one widget each,
 * then paints each child clipped to this container. Per row, groupSizes gives a weight or, when
 * negative, content sizing; per cell, sizes does the same for width, a negative entry taking the
 * child's own width. alignFlags bit 2 centres a child vertically and bit 1 horizontally; without a
 * bit the child is stretched to its cell. reset reruns layoutChildren, and tick, paint and refresh
 * walk every row and cell before delegating to Container.
 */
import javax.microedition.lcdui.Graphics;

public class LayoutContainer extends Container {
    public Widget[][] children;
    public int[][] sizes;
    public int[][] alignFlags;
    public int[] groupSizes;
    public int groupCount;
    private Rect savedBounds;
    private Rect clipBounds;

    public LayoutContainer(int groups) {
        // One Rect is allocated here and overwritten for each child in paintChildren, while
        // savedBounds keeps the child's own Rect meanwhile.
        this.clipBounds = new Rect(0, 0, 0, 0);

        // Always a single group, whatever is passed in
        int count = 1;
        this.groupCount = count;
        // Only the outer arrays are created; each row's inner arrays start null, and the layout
        // and paint loops skip null rows.
        this.children = new Widget[count][];
        this.sizes = new int[count][];
        this.alignFlags = new int[count][];
        this.groupSizes = new int[count];
    }

    public final void addChild(int group, int index, Widget child, int size, int align) {
        if(0 >= this.groupCount) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(index < 0 || index >= this.sizes[0].length) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each added child gets weight 1 and alignment 3, which centres it both ways in its cell.
        this.sizes[0][index] = 1;
        this.alignFlags[0][index] = 3;
        this.children[0][index] = child;
    }

    public void reset() {
        super.reset();
        this.layoutChildren();
    }

    public void tickChildren() {
        for(int group = 0; group < this.groupCount; ++group) {
            if(this.children[group] != null) {
                for(int index = 0; index < this.children[group].length; ++index) {
                    Widget child;
                    if((child = this.children[group][index]) instanceof Container) {
                        ((Container)child).tickChildren();
                    }
                }
            }
        }

        // Nested containers in the cells are ticked before the base class ticks its own children.
        super.tickChildren();
    }

    // Rows are stacked vertically by weight or by their tallest child; the cells
    // of each row share the row width the same way. Several locals are reused
    // between the passes.
    public void layoutChildren() {
        // totalWeight sums only non-negative row weights; rows with a negative weight are sized by
        // content instead.
        int totalWeight = 0;
        super.layoutChildren();

        int pos;
        try {
            for(pos = 0; pos < this.groupCount; ++pos) {
                if(this.groupSizes[pos] >= 0) {
                    totalWeight += this.groupSizes[pos];
                }
            }

            if(totalWeight < 0) {
                try {
                    throw new Exception();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int[] rowTops = new int[this.groupCount];
            int[] rowHeights = new int[this.groupCount];
            int amount = 0;
            int extent;
            int sum;
            sum = 0;
            extent = 0;
            pos = this.bounds.height;

            for(int row = 0; row < this.groupCount; ++row) {
                int tallest = 0;
                if(this.children[row] != null) {
                    for(int col = 0; col < this.children[row].length; ++col) {
                        if(this.children[row][col] != null) {
                            try {
                                // Each child is laid out before its height is read; a child whose
                                // layout throws is skipped and does not count toward its row's
                                // height.
                                this.children[row][col].layout();
                                tallest = tallest > this.children[row][col].bounds.height?tallest:this.children[row][col].bounds.height;
                            } catch (Exception e) {
                                ;
                            }
                        }
                    }
                }

                if(this.groupSizes[row] < 0) {
                    sum += tallest;
                }
            }

            // extent is the height left for weighted rows. When nothing is left or no row has
            // weight, the container shrinks to the content rows' total, weighted rows get height
            // 0, and totalWeight becomes 1 so the divisions below stay defined.
            if((extent = pos - sum) == 0 || totalWeight == 0) {
                extent = 0;
                this.bounds.height = (short)sum;
                totalWeight = 1;
            }

            pos = 0;

            int group;
            int item;
            int n;
            for(group = 0; group < this.groupCount; ++group) {
                // Row edges come from running totals, so each row starts where the last ended and
                // rounding does not pile up. Height 100 with rows of weight 1, content (tallest
                // child 20) and weight 3 gives extent 80 and totalWeight 4, so tops 0, 20, 40 and
                // heights 20, 20, 60.
                rowTops[group] = pos + amount * extent / totalWeight;
                if(this.groupSizes[group] >= 0) {
                    amount += this.groupSizes[group];
                } else {
                    n = 0;
                    if(this.children[group] != null) {
                        for(item = 0; item < this.children[group].length; ++item) {
                            if(this.children[group][item] != null) {
                                n = n > this.children[group][item].bounds.height?n:this.children[group][item].bounds.height;
                            }
                        }
                    }

                    pos += n;
                }

                rowHeights[group] = pos + amount * extent / totalWeight - rowTops[group];
            }

            // extent is reused for width: it ends as the width to give the container, or 0 to keep
            // the current width.
            extent = 0;

            for(group = 0; group < this.groupCount; ++group) {
                if(this.sizes[group] != null) {
                    sum = 0;
                    int fixedWidth = 0;
                    int weightPos = 0;
                    amount = this.bounds.width;

                    for(n = 0; n < this.sizes[group].length; ++n) {
                        if(this.sizes[group][n] >= 0) {
                            sum += this.sizes[group][n];
                        } else {
                            fixedWidth += this.children[group][n].bounds.width;
                        }
                    }

                    if(sum < 0) {
                        try {
                            throw new Exception();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // amount is the width left for weighted cells. If none is left or no cell has
                    // weight, weighted cells get width 0, sum becomes 1 to keep the division
                    // defined, and extent keeps the widest such row's fixed width.
                    if((amount -= fixedWidth) != 0 && sum != 0) {
                        extent = this.bounds.width;
                    } else {
                        amount = 0;
                        extent = extent > fixedWidth?extent:fixedWidth;
                        sum = 1;
                    }

                    try {
                        fixedWidth = 0;

                        for(item = 0; item < this.sizes[group].length; ++item) {
                            Widget child;
                            if((child = this.children[group][item]) != null) {
                                // Cells use the same running-total scheme as rows. Width 100 with
                                // cells of weight 1, a fixed child 30 wide and weight 1 gives
                                // amount 70 and sum 2, so cells start at 0, 35, 65 with widths 35,
                                // 30, 35.
                                pos = weightPos * amount / sum + fixedWidth;
                                n = rowTops[group];
                                if(this.sizes[group][item] >= 0) {
                                    weightPos += this.sizes[group][item];
                                } else {
                                    fixedWidth += child.bounds.width;
                                }

                                int cellWidth = weightPos * amount / sum + fixedWidth - pos;
                                int cellHeight = rowHeights[group];
                                // With bit 2 a shorter child is centred: cell top 40, height 20
                                // and child height 10 give y 45. A child as tall or taller, like
                                // any child without bit 2, takes the cell's top and height.
                                if((this.alignFlags[group][item] & 2) != 0) {
                                    if(cellHeight - child.bounds.height > 0) {
                                        child.bounds.y = (short)(n + (cellHeight - child.bounds.height) / 2);
                                    } else {
                                        child.bounds.y = (short)n;
                                        child.bounds.height = (short)cellHeight;
                                    }
                                } else {
                                    child.bounds.y = (short)n;
                                    child.bounds.height = (short)cellHeight;
                                }

                                // With bit 1 a narrower child is centred and a wider one starts at
                                // the cell's left edge keeping its width; without bit 1 the child
                                // fills the cell width.
                                if((this.alignFlags[group][item] & 1) != 0) {
                                    if(cellWidth - child.bounds.width > 0) {
                                        child.bounds.x = (short)(pos + (cellWidth - child.bounds.width) / 2);
                                    } else {
                                        child.bounds.x = (short)pos;
                                    }
                                } else {
                                    child.bounds.x = (short)pos;
                                    child.bounds.width = (short)cellWidth;
                                }

                                // Nested containers lay out their own children only once their
                                // bounds in this cell are final.
                                if(child instanceof Container) {
                                    ((Container)child).layoutChildren();
                                }
                            } else {
                                // An empty cell still adds its weight, so later cells keep their
                                // positions.
                                weightPos += this.sizes[group][item];
                            }
                        }
                    } catch (Exception e) {
                        ;
                    }
                }
            }

            if(extent != 0) {
                this.bounds.width = (short)extent;
            }
        } catch (Exception ex) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void paintChildren(Graphics graphics) {
        for(int group = 0; group < this.groupCount; ++group) {
            // Rows with weight 0 are not painted; content rows, with a negative weight, are.
            if(this.children[group] != null && this.groupSizes[group] != 0) {
                for(int index = 0; index < this.children[group].length; ++index) {
                    Widget child = this.children[group][index];

                    try {
                        if(child != null) {
                            this.savedBounds = child.bounds;
                            // The clip rect is in absolute coordinates, the child's offset plus
                            // this container's origin, with its right and bottom edges cut to the
                            // container's. Container x 10, width 100 and child x 80, width 40 give
                            // clip x 90 and width 20.
                            this.clipBounds.x = (short)(this.bounds.x + child.bounds.x);
                            this.clipBounds.y = (short)(this.bounds.y + child.bounds.y);
                            this.clipBounds.width = (short)((this.clipBounds.x + child.bounds.width < this.bounds.x + this.bounds.width?this.clipBounds.x + child.bounds.width:this.bounds.x + this.bounds.width) - this.clipBounds.x);
                            this.clipBounds.height = (short)((this.clipBounds.y + child.bounds.height < this.bounds.y + this.bounds.height?this.clipBounds.y + child.bounds.height:this.bounds.y + this.bounds.height) - this.clipBounds.y);
                            if(this.clipBounds.width > 0 && this.clipBounds.height > 0) {
                                // The child paints through the shared clip rect in place of its
                                // own bounds, so it must not keep that Rect after paint returns.
                                child.bounds = this.clipBounds;
                                if(child == null) {
                                    try {
                                        throw new Exception();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                child.paint(graphics);
                            }

                            // The child's own Rect is put back after painting, and in the catch
                            // below too, so an exception never leaves the shared clip rect
                            // installed.
                            child.bounds = this.savedBounds;
                        }
                    } catch (Exception e) {
                        child.bounds = this.savedBounds;
                    }
                }
            }
        }

        super.paintChildren(graphics);
    }

    public void refreshChildren() {
        for(int group = 0; group < this.groupCount; ++group) {
            if(this.children[group] != null) {
                for(int index = 0; index < this.children[group].length; ++index) {
                    Widget child;
                    if((child = this.children[group][index]) != null) {
                        // The child's bounds are shifted by this container's bounds around the
                        // refresh and shifted back after it.
                        child.bounds.shiftBy(this.bounds);
                        child.refreshChildren();
                        child.bounds.unshiftBy(this.bounds);
                    }
                }
            }
        }

        super.refreshChildren();
    }
}
