/*
 * Steps a SpriteSheet sequence through its frames and draws the current frame centred on a point.
 * Bits in flags steer advance: 1 running backward, 2 loop, 4 ping-pong, 8 a wrap or bounce in this
 * call, 16 finished, and 16 or 32 stops stepping. init sets the sequence, the direction bits and
 * the frame duration.
 */
import javax.microedition.lcdui.Graphics;

final class Animator {
    public SpriteSheet animation;
    public int frame;
    public boolean flipped;
    public int rotation;
    public int scale;
    private int frameTicks;
    public int elapsed;
    public byte cycles;
    public byte phase;
    public int flags;

    public Animator() {
        this.animation = null;
        this.frame = 0;
        this.flipped = false;
        this.rotation = 0;
        this.scale = 65536;
        this.frameTicks = 6553;
        this.elapsed = 0;
        this.cycles = 0;
        this.phase = 0;
        this.flags = 0;
    }

    public final void advance(int ticks) {
        // Bit 8 is cleared on each call, so it marks only this call's wrap or bounce.
        this.flags &= -9;
        if(this.animation != null && (this.flags & 48) == 0) {
            this.elapsed += ticks;
            if(this.elapsed >= this.frameTicks) {
                this.elapsed -= this.frameTicks;
                // At most one frame moves per call: with frameTicks 6553, elapsed 5000 plus 10000
                // ticks leaves 8447 after one subtraction, still too much, so the remainder is
                // dropped.
                if(this.elapsed >= this.frameTicks) {
                    this.elapsed = 0;
                }

                if((this.flags & 1) != 0) {
                    --this.frame;
                    if(this.frame >= 0) {
                        return;
                    }

                    // Bouncing at the start turns frame -1 into 1 and runs forward again, so four
                    // frames play 0,1,2,3,2,1,0,1.
                    if((this.flags & 4) != 0) {
                        this.frame += 2;
                        this.flags &= -2;
                        this.flags |= 8;
                    } else if((this.flags & 2) != 0) {
                        this.frame = this.animation.frameCount - 1;
                        this.flags |= 8;
                    } else {
                        this.frame = 0;
                        this.flags |= 16;
                    }

                    return;
                }

                ++this.frame;
                if(this.frame < this.animation.frameCount) {
                    return;
                }

                // Ping-pong steps back to frameCount-2, loop wraps to 0, and otherwise the last
                // frame holds.
                if((this.flags & 4) != 0) {
                    this.frame -= 2;
                    this.flags |= 1;
                } else if((this.flags & 2) != 0) {
                    this.frame = 0;
                    this.flags |= 8;
                } else {
                    this.frame = this.animation.frameCount - 1;
                    this.flags |= 16;
                }
            }
        }
    }

    public final void draw(Graphics graphics, int centerX, int centerY) {
        short width = this.animation.getFrameWidth(this.frame);
        short height = this.animation.getFrameHeight(this.frame);
        // Halving centres the frame: width 21 gives an offset of 10. Transform 2 is passed for a
        // flipped frame and 0 otherwise.
        int x = centerX - (width >> 1);
        int y = centerY - (height >> 1);
        if(this.rotation == 0 && this.scale == 65536) {
            this.animation.drawFrame(graphics, this.frame, x, y, this.flipped?2:0);
        } else if(this.rotation == 0) {
            this.animation.drawFrameAt(graphics, this.frame, x, y, this.flipped?2:0);
        } else {
            this.animation.drawFrame(graphics, this.frame, x, y, this.flipped?2:0);
        }

    }

    public final void init(SpriteSheet sequence, int unused, boolean loop, boolean pingPong, int speed) {
        if(sequence == null) {
            try {
                throw new Exception();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.animation = sequence;
        this.frame = 0;
        this.flipped = false;
        this.cycles = 0;
        this.phase = 0;
        this.flags = loop?2:0;
        this.flags |= pingPong?4:0;
        // Speed 65536 gives 6553, as the division would, and 131072 gives 3276, so a higher speed
        // means shorter frames. Speed must not be zero.
        this.frameTicks = speed == 65536?6553:(int)(429457408L / speed);
        // With one frame a ping-pong bounce would reach frame -1, so the ping-pong bit is dropped.
        if(this.animation.frameCount < 2) {
            this.flags &= -5;
        }

    }
}
