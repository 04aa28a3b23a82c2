/*
 * Writes the game's resource files into the jar root (src/main/resources):
 *
 *     java tools/MakeData.java src/main/resources
 *
 * Files: /1 sine table, /2 font, /3 sound clips, /4 title and menu backgrounds, /5 splash and
 * actor sprite banks, /6 interface sprites, /7 ... /12 stages 0-5, /13 tilesets, /14 the two PNG
 * pictures of bank 7 (guards), /15 string tables. Each format is documented where the game reads
 * it: sprites on Sprite.load; packs on openResource and readOffsets, maps and animation scripts in
 * loadStep and loadMapLayer, strings on loadStringTable (GameCanvas.java); actor records on the
 * Actor constructor (Actor.java). The art is a plain
 * placeholder (flat blocks), but the rectangles, frame counts and timings are the ones the game
 * plays with. Everything is little-endian; every pack has one chunk, and every entry starts with
 * one ignored byte.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import javax.imageio.ImageIO;

public class MakeData {
    static Path dir;

    public static void main(String[] args) throws IOException {
        dir = Path.of(args.length > 0 ? args[0] : "src/main/resources");
        Files.createDirectories(dir);
        pack("1", sine());
        pack("2", fontPalette(), font().bytes());
        pack("3", sounds());
        pack("4", overlay().bytes());
        pack("5", banks());
        byte[][] ui = new byte[21][];
        ui[12] = hud().bytes();
        ui[20] = menu().bytes();
        pack("6", ui);
        for (int s = 0; s < 6; s++)
            pack(String.valueOf(7 + s), stage(s).entries());
        pack("13", tileset(FG0).bytes(), tileset(FG1).bytes(), tileset(BG).bytes());
        pack("14", guardBody(), guardHead());
        pack("15", strings());
    }

    // ---------------------------------------------------------------- bytes and packs

    /** Little-endian byte writer. */
    static class W extends ByteArrayOutputStream {
        W b(int... v) { for (int x : v) write(x); return this; }
        W s(int... v) { for (int x : v) { write(x); write(x >> 8); } return this; }
        W i(int... v) { for (int x : v) { write(x); write(x >> 8); write(x >> 16); write(x >> 24); } return this; }
        W a(byte[] d) { write(d, 0, d.length); return this; }
    }

    /** One-chunk pack: u16 N, u16 1, u16 0, (N+1) x u32 offsets, then [pad][payload] per entry (null = empty). */
    static void pack(String name, byte[]... entries) throws IOException {
        W w = new W().s(entries.length, 1, 0);
        int off = 6 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            w.i(off);
            off += e == null ? 0 : e.length + 1;
        }
        w.i(off);
        for (byte[] e : entries)
            if (e != null) w.b(0).a(e);
        Files.write(dir.resolve(name), w.toByteArray());
    }

    // ---------------------------------------------------------------- /1, /3, /14

    /** 256 x s32, 256 = 1.0; index = angle * 256 / 360. */
    static byte[] sine() {
        W w = new W();
        for (int i = 0; i < 256; i++)
            w.i((int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
        return w.toByteArray();
    }

    /** 13 placeholder clips; the Sound stand-in counts one millisecond per byte. */
    static byte[][] sounds() {
        int[] ms = {2400, 300, 300, 600, 1500, 150, 120, 200, 150, 40, 80, 60, 100};
        byte[][] clips = new byte[13][];
        for (int k = 0; k < 13; k++)
            clips[k] = new byte[ms[k]];
        return clips;
    }

    /** /14: PNG pictures for bank 7's modules 0 (guard body, 10x21) and 1 (head, 6x7), given by setImageData. */
    static byte[] guardBody() throws IOException {
        BufferedImage im = image(10, 21, 0xC03030);
        for (int x = 0; x < 10; x++) {
            im.setRGB(x, 9, 0xFF401010);    // belt
            im.setRGB(x, 0, 0xFFFFE080);    // collar
        }
        return png(im);
    }

    static byte[] guardHead() throws IOException {
        BufferedImage im = image(6, 7, 0xF0C090);
        im.setRGB(3, 3, 0xFF202020);        // eyes, facing right
        im.setRGB(5, 3, 0xFF202020);
        for (int x = 0; x < 6; x++) im.setRGB(x, 0, 0xFF402010);   // hair
        return png(im);
    }

    static BufferedImage image(int w, int h, int rgb) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) im.setRGB(x, y, 0xFF000000 | rgb);
        return im;
    }

    static byte[] png(BufferedImage im) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- sprites

    static final int[] NONE = {0, 0, 0, 0};

    static int[] r(int l, int t, int rr, int b) { return new int[] {l, t, rr, b}; }

    /** A palette from 0xRRGGBB colours; 0 stays transparent. */
    static int[] pal(int... rgb) {
        int[] p = rgb.clone();
        for (int k = 0; k < p.length; k++)
            if (p[k] != 0) p[k] |= 0xFF000000;
        return p;
    }

    /** Sprite entry in the layout that Sprite.load reads. */
    static class Spr {
        final int[][] pals;
        final List<int[]> mods = new ArrayList<>();
        final List<int[][]> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();
        final List<int[]> glyphs = new ArrayList<>();
        int lineHeight = -1, spacing;
        boolean facesLeft;  // written mirrored: the art faces left (for banks drawn after setDirection(-1))

        Spr(int[]... pals) { this.pals = pals; }

        int mod(int w, int h, int colour) {
            mods.add(new int[] {w, h, colour});
            return mods.size() - 1;
        }

        /** parts = (module, dx, dy, flags) groups, offsets from the anchor (the feet). */
        int frame(int[] body, int[] attack, int... parts) {
            frames.add(new int[][] {parts, body, attack});
            return frames.size() - 1;
        }

        /** Puts a frame at a fixed index, filling the gap with empty frames. */
        int frameAt(int index, int[] body, int[] attack, int... parts) {
            while (frames.size() <= index) frames.add(new int[][] {{}, NONE, NONE});
            frames.set(index, new int[][] {parts, body, attack});
            return index;
        }

        /** fd = (frame, duration) pairs. */
        void anim(int... fd) { anims.add(fd); }

        /** count animations made by fn(index). */
        void anims(int count, IntFunction<int[]> fn) {
            for (int a = 0; a < count; a++) anim(fn.apply(a));
        }

        int[] mirror(int[] box) {
            return facesLeft && box[0] != box[2] ? r(-box[2], box[1], -box[0], box[3]) : box;
        }

        byte[] bytes() {
            W w = new W().b(pals.length, pals[0].length);
            for (int[] p : pals) w.i(p);
            w.s(mods.size());
            for (int[] m : mods) w.b(m);
            w.s(frames.size());
            for (int[][] f : frames) {
                w.b(f[0].length / 4);
                for (int k = 0; k < f[0].length; k += 4) {
                    int m = f[0][k], dx = f[0][k + 1];
                    w.s(m, facesLeft ? -dx - mods.get(m)[0] : dx, f[0][k + 2]).b(f[0][k + 3] ^ (facesLeft ? 1 : 0));
                }
                w.s(mirror(f[1])).s(mirror(f[2]));
            }
            w.s(anims.size());
            for (int[] fd : anims) {
                w.b(fd.length / 2);
                for (int k = 0; k < fd.length; k += 2) w.s(fd[k]).b(fd[k + 1]);
            }
            if (lineHeight < 0) return w.b(0).toByteArray();
            w.b(1, lineHeight, spacing).s(glyphs.size());
            for (int[] g : glyphs) w.s(g);
            return w.toByteArray();
        }
    }

    /** An animation showing the given frames for the same number of ticks each. */
    static int[] steps(int ticks, int... frames) {
        int[] fd = new int[2 * frames.length];
        for (int k = 0; k < frames.length; k++) {
            fd[2 * k] = frames[k];
            fd[2 * k + 1] = ticks;
        }
        return fd;
    }

    static boolean in(int v, int... set) {
        for (int x : set) if (x == v) return true;
        return false;
    }

    /** Poses of a standing figure w wide and h tall, anchored at the feet (bottom row = y); its blow reaches reach px past its side. */
    static class Figure {
        final int stand, step, crouch, jump, hang, windup, hit, lying, climb;

        Figure(Spr s, int w, int h, int reach) {
            int body = s.mod(w, h - 7, 1), head = s.mod(w - 4, 7, 2), low = s.mod(w, h / 2 - 6, 1);
            int flat = s.mod(h - 4, 6, 1), fist = s.mod(6, 3, 3);
            int hw = w / 2, top = -(h - 1), arm = -(2 * h / 3);
            int[] box = r(-hw, top, hw, 0);
            stand = s.frame(box, NONE, body, -hw, top + 7, 0, head, 2 - hw, top, 0);
            step = s.frame(box, NONE, body, -hw, top + 7, 0, head, 3 - hw, top + 1, 0);
            crouch = s.frame(r(-hw, -h / 2, hw, 0), NONE, low, -hw, 7 - h / 2, 0, head, 2 - hw, -h / 2, 0);
            jump = s.frame(box, NONE, body, -hw, top + 5, 0, head, 2 - hw, top - 2, 0);
            // hanging from a ledge: the hands are at the anchor, the body hangs below it, behind the wall edge
            hang = s.frame(r(-w, 1, -1, h - 1), NONE, head, 2 - w, 1, 0, body, -w, 7, 0);
            windup = s.frame(box, NONE, body, -hw, top + 7, 0, head, 2 - hw, top, 0, fist, hw - 3, arm, 0);
            hit = s.frame(box, r(hw, arm - 3, hw + reach, arm + 5),
                    body, -hw, top + 7, 0, head, 2 - hw, top, 0, fist, hw, arm, 0);
            lying = s.frame(r(-(h - 4) / 2, -5, (h - 4) / 2, 0), NONE, flat, -(h - 4) / 2, -5, 0);
            // on a ladder the anchor is 10 px above the feet: grabbing the ladder top (a floor tile)
            // puts the anchor on it and the feet on the ladder row below
            climb = s.frame(r(-hw, top + 10, hw, 10), NONE, body, -hw, top + 17, 0, head, 2 - hw, top + 10, 0);
        }

        int[] walk() { return new int[] {stand, 2, step, 2, stand, 2, step, 2}; }
        int[] idle() { return new int[] {stand, 3, step, 3}; }
    }

    /** Bank 0: the player, also the springboard (type 26, palette from its record) and the thrown gadget. */
    static Spr player() {
        Spr s = new Spr(pal(0, 0x2858C8, 0xF0C090, 0xFFFFFF), pal(0, 0x30A040, 0xE0E040, 0xFFFFFF),
                pal(0, 0x8040C0, 0xF0C090, 0xFFFFFF), pal(0, 0xC08030, 0xF0C090, 0xFFFFFF));
        // a blow knocks a guard back about 18 px, so the combo's blows reach 29 px, as far as the guards' own
        Figure f = new Figure(s, 10, 28, 24);
        int board = s.mod(16, 4, 3), gadget = s.mod(5, 5, 3);
        int[] pad = r(-8, -10, 8, 0);
        int idle = s.frame(r(-8, -3, 8, 0), pad, board, -8, -3, 0);
        int pressed = s.frame(r(-8, -1, 8, 0), pad, board, -8, -1, 0);
        int up = s.frame(r(-8, -6, 8, 0), NONE, board, -8, -6, 0);
        int thrown = s.frame(r(-3, -3, 3, 3), r(-3, -3, 3, 3), gadget, -2, -2, 0);
        s.anims(256, a -> {
            if (in(a, 34, 36, 86, 87, 88, 89, 90, 193, 232)) return new int[] {f.crouch, 3, f.crouch, 3};
            if (in(a, 65, 66, 67, 68, 108)) return new int[] {f.hang, 3, f.hang, 3};
            if (in(a, 43, 74, 75, 76, 79, 107)) return new int[] {f.windup, 1, f.hit, 2, f.windup, 1};
            // jumps get their speed on the first tick of frame 1, so frame 0 lasts one tick; they end
            // near the top of the arc, where the fall (state 47) takes over and records its start
            // height: a landing still in the jump state would measure the fall from a stale height
            if (in(a, 18, 21, 22, 24, 25, 26, 27, 40)) return new int[] {f.jump, 1, f.jump, 2, f.jump, 1};
            if (in(a, 19, 39, 47)) return new int[] {f.jump, 2, f.jump, 2};
            if (in(a, 54, 80)) return new int[] {f.lying, 2, f.lying, 8};
            if (in(a, 55, 56, 57)) return new int[] {f.climb, 3, f.climb, 3};
            if (in(a, 13, 15)) return f.walk();
            if (a == 233) return new int[] {pressed, 2, pressed, 2};
            if (a == 234) return new int[] {idle, 4};
            if (a == 235) return new int[] {up, 2, up, 2};
            if (a == 246 || a == 249) return new int[] {thrown, 2, thrown, 2};
            return f.idle();
        });
        return s;
    }

    static final int[][] GUARD_SKIN = {pal(0, 0xC03030, 0xF0C090, 0xFFE080), pal(0, 0x407040, 0xE0B080, 0xFFE080)};

    /**
     * Bank 7: guards (type 9); palette = skin % 2. Actor.draw calls setDirection(-1) for skins 0 and 1,
     * which mirrors every draw and box query, so this bank is written facing left.
     */
    static Spr guard() {
        Spr s = new Spr(GUARD_SKIN[0], GUARD_SKIN[1]);
        s.facesLeft = true;
        // a guard keeps about 30 px from the player (Actor state 26) and lunges 5 px into its blow,
        // so the blow reaches 29 px ahead of its middle
        Figure f = new Figure(s, 10, 28, 24);
        s.anims(128, a -> {
            if (in(a, 0, 22, 24, 62, 66)) return new int[] {f.lying, 3, f.lying, 3};
            if (in(a, 9, 12, 15, 87)) return new int[] {f.windup, 2, f.hit, 2, f.hit, 2, f.windup, 1};
            // wind-ups and takedowns are checked for frame >= 6, so they have 8 frames
            int w = f.windup;
            if (in(a, 11, 14)) return steps(2, w, w, w, w, w, w, w, w);
            if (in(a, 13, 75)) return steps(2, f.stand, f.stand, f.crouch, f.crouch, f.lying, f.lying, f.lying, f.lying);
            if (a == 71) return new int[] {f.crouch, 3, f.crouch, 3};
            if (in(a, 1, 3, 4, 25, 26, 29, 30, 35)) return f.walk();
            if (a == 89) return new int[] {f.stand, 1};
            return f.idle();
        });
        return s;
    }

    /** Bank 17: the boss (type 21). */
    static Spr boss() {
        Spr s = new Spr(pal(0, 0x803080, 0xE0B090, 0xFF6040));
        Figure f = new Figure(s, 16, 34, 12);
        s.anims(32, a -> {
            if (in(a, 4, 9)) return new int[] {f.windup, 3, f.hit, 3, f.hit, 2, f.windup, 2};
            if (a == 8) return new int[] {f.lying, 4, f.lying, 4};
            if (in(a, 3, 5, 15)) return new int[] {f.crouch, 4, f.crouch, 4};
            if (in(a, 1, 2, 11)) return f.walk();
            return f.idle();
        });
        return s;
    }

    /** A one-pose bank: every animation shows the same block (w x h, standing on the anchor). */
    static Spr block(int anims, int rgb, int w, int h) {
        Spr s = new Spr(pal(0, rgb, 0xFFFFFF));
        int f0 = s.frame(r(-w / 2, -h, w / 2, 0), NONE, s.mod(w, h, 1), -w / 2, -h + 1, 0);
        int f1 = s.frame(r(-w / 2, -h, w / 2, 0), NONE,
                s.mod(w, h, 1), -w / 2, -h + 1, 0, s.mod(2, 2, 2), -1, -h + 3, 0);
        s.anims(anims, a -> new int[] {f0, 4, f1, 4});
        return s;
    }

    /**
     * Bank 4: mechanisms (doors). A door stands 1 px above the floor (y = 98) and its art and box reach
     * 1 px below its anchor: the player, placed at the box bottom (y 99), then sorts after it and is drawn in front.
     */
    static Spr door() {
        Spr s = new Spr(pal(0, 0x7A4A2A, 0xE0C060));
        int f = s.frame(r(-6, -29, 6, 1), NONE, s.mod(12, 30, 1), -6, -28, 0, s.mod(2, 2, 2), 3, -14, 0);
        s.anims(128, a -> new int[] {f, 4});
        return s;
    }

    /** Bank 3: props; 43 health, 49 token (counter), 51 key, and 44/50/52 their pick-up sparkles. */
    static Spr props() {
        Spr s = new Spr(pal(0, 0x806040, 0xE03030, 0xF0D040, 0x40E0E0, 0xFFFFFF));
        int crate = s.frame(r(-5, -9, 5, 0), NONE, s.mod(10, 10, 1), -5, -9, 0);
        int[] health = item(s, 8, 2), token = item(s, 6, 3), key = item(s, 7, 4), spark = item(s, 3, 5);
        s.anims(64, a -> switch (a) {
            case 43 -> health;
            case 49 -> token;
            case 51 -> key;
            case 44, 50, 52 -> spark;
            default -> new int[] {crate, 4};
        });
        return s;
    }

    /** A bobbing pick-up: two frames of a size x size block standing on the anchor. */
    static int[] item(Spr s, int size, int colour) {
        int m = s.mod(size, size, colour);
        int[] box = r(-size / 2, -size, size / 2, 0);
        return steps(4, s.frame(box, NONE, m, -size / 2, 1 - size, 0), s.frame(box, NONE, m, -size / 2, -size, 0));
    }

    /** Bank 9: effects and prompts: 39-68 quick-time keys (base, +1 hit, +2 miss), 101-104 timer. */
    static Spr effects() {
        Spr s = new Spr(pal(0, 0xFFFFFF, 0x40D060, 0xE04040, 0xF0D040, 0x40C0F0));
        int spark = s.frame(r(-3, -6, 3, 0), NONE, s.mod(6, 6, 1), -3, -5, 0);
        int spark2 = s.frame(r(-2, -4, 2, 0), NONE, s.mod(4, 4, 1), -2, -3, 0);
        int key = s.mod(12, 12, 4);
        int prompt = s.frame(r(-6, -12, 6, 0), NONE, key, -6, -11, 0);
        int prompt2 = s.frame(r(-6, -12, 6, 0), NONE, key, -6, -12, 0);
        int hit = s.frame(r(-6, -12, 6, 0), NONE, s.mod(12, 12, 2), -6, -11, 0);
        int miss = s.frame(r(-6, -12, 6, 0), NONE, s.mod(12, 12, 3), -6, -11, 0);
        int digit = s.frame(r(-4, -10, 4, 0), NONE, s.mod(8, 10, 5), -4, -9, 0);
        s.anims(128, a -> {
            if (a >= 39 && a <= 68)
                return (a - 39) % 3 == 0 ? new int[] {prompt, 2, prompt2, 2}
                        : (a - 39) % 3 == 1 ? new int[] {hit, 3, hit, 3} : new int[] {miss, 3, miss, 3};
            if (a >= 101 && a <= 104) return new int[] {digit, 4};
            if (in(a, 7, 11, 17, 19, 20, 108)) return new int[] {prompt, 3, prompt2, 3};
            return new int[] {spark, 2, spark2, 2};
        });
        return s;
    }

    /** /5#24: splash logos; frame 0 on screens 0/1 at (64,64), frames 1 and 2 on screen 26. */
    static Spr splash() {
        Spr s = new Spr(pal(0, 0xFFFFFF, 0xC0C0C0, 0xE08020));
        s.frame(NONE, NONE, s.mod(64, 20, 1), -32, -10, 0);
        s.frame(NONE, NONE, s.mod(80, 10, 2), -40, -5, 0);
        s.frame(NONE, NONE, s.mod(36, 36, 3), -18, -18, 0, s.mod(12, 12, 1), -6, -6, 0);
        s.anim(0, 0);
        return s;
    }

    /** /5: banks 0-24 (12 and 20 come from /6; 1, 8, 12, 18-20, 22 are named by no actor type). */
    static byte[][] banks() {
        byte[][] b = new byte[25][];
        b[0] = player().bytes();
        b[2] = block(16, 0xE0E0E0, 10, 30).bytes();      // checkpoint and exit markers (hidden)
        b[3] = props().bytes();
        b[4] = door().bytes();
        b[5] = block(16, 0xFFFFFF, 6, 6).bytes();        // type 7 one-shots
        b[6] = block(40, 0x40FF40, 6, 6).bytes();        // type 8 triggers (hidden)
        b[7] = guard().bytes();
        b[9] = effects().bytes();
        b[10] = block(16, 0xFFFFFF, 4, 4).bytes();       // type 13 projectiles, loaded on every stage
        b[11] = block(16, 0x909090, 10, 10).bytes();     // type 14
        b[13] = block(16, 0x909090, 10, 10).bytes();     // type 16
        b[14] = block(32, 0xA0A0A0, 8, 8).bytes();       // type 17 grab points
        b[15] = block(16, 0x909090, 10, 10).bytes();     // type 19
        b[16] = block(16, 0x909090, 10, 10).bytes();     // type 20
        b[17] = boss().bytes();
        b[21] = block(16, 0x909090, 10, 10).bytes();     // type 25
        b[23] = block(16, 0x909090, 10, 10).bytes();     // type 32
        b[24] = splash().bytes();
        return b;
    }

    /** /4#0: frame 0 title screen, frame 1 menu background, both drawn at (64,64). */
    static Spr overlay() {
        Spr s = new Spr(pal(0, 0x101828, 0x050510, 0x3050A0, 0x80A0E0, 0x1C2A44));
        s.frame(NONE, NONE, s.mod(128, 128, 2), -64, -64, 0, s.mod(96, 26, 3), -48, -44, 0,
                s.mod(64, 4, 4), -32, -14, 0);
        int band = s.mod(128, 16, 5);
        s.frame(NONE, NONE, s.mod(128, 128, 1), -64, -64, 0, band, -64, -64, 0, band, -64, 48, 0);
        return s;
    }

    /** /6#12: HUD. Frames 75 text-box header, 76 boss bar, 94 counter icon, 96 corner; actor animations below. */
    static Spr hud() {
        Spr s = new Spr(pal(0, 0x203050, 0xE03030, 0xC0D0FF, 0xF0D040, 0x40A0E0, 0xE0A070, 0x80E080),
                pal(0, 0x302040, 0xE06030, 0xFFFFFF, 0xF0F080, 0x60C0F0, 0xF0B080, 0xA0F0A0),
                pal(0, 0x000000, 0x808080, 0xC0C0C0, 0xA0A0A0, 0x606060, 0x909090, 0xB0B0B0));
        int panel = s.mod(64, 8, 1), heart = s.mod(7, 7, 2), dot = s.mod(5, 5, 3);
        int fill = s.mod(60, 6, 2), fill2 = s.mod(60, 6, 4);
        s.frameAt(75, NONE, NONE, s.mod(128, 2, 3), -64, 0, 0);
        s.frameAt(76, NONE, NONE, s.mod(100, 6, 1), -51, -3, 0);
        s.frameAt(94, NONE, NONE, s.mod(7, 7, 4), 0, -4, 0);
        s.frameAt(96, NONE, NONE, s.mod(11, 7, 1), -11, -5, 0);
        int p = s.frameAt(97, NONE, NONE, panel, 18, 6, 0, heart, 4, 6, 0);
        int flash = s.frameAt(98, NONE, NONE, panel, 18, 6, 0, dot, 5, 7, 0);
        int[] bar = r(20, 7, 79, 12);       // the health fill is clipped to this box times health / max
        int f = s.frameAt(99, bar, NONE, fill, 20, 7, 0), f2 = s.frameAt(100, bar, NONE, fill2, 20, 7, 0);
        int more = s.frameAt(101, NONE, NONE, dot, 0, 0, 0);
        int[] face = new int[3], talk = new int[3];
        int mouth = s.mod(6, 2, 3);
        for (int k = 0; k < 3; k++) {
            int m = s.mod(16, 18, 5 + k);
            face[k] = s.frameAt(102 + 2 * k, NONE, NONE, m, -8, 6, 0);
            talk[k] = s.frameAt(103 + 2 * k, NONE, NONE, m, -8, 6, 0, mouth, -3, 18, 0);
        }
        s.anims(64, a -> switch (a) {
            case 12, 14 -> new int[] {p, 0};
            case 27, 28 -> new int[] {p, 2, flash, 2};
            case 50, 52 -> new int[] {f, 0};
            case 59, 61 -> new int[] {f2, 0};
            case 58 -> new int[] {more, 0};
            case 32, 33, 34, 53, 54, 55, 56 -> new int[] {face[a % 3], 3, talk[a % 3], 3};   // dialog portraits
            default -> new int[] {0, 0};
        });
        return s;
    }

    /** /6#20: menus. Frames 1/2 arrows, 14-16/22 soft-key plates, 17/18 cursors, 19 progress box, 23-28 goal marks. */
    static Spr menu() {
        Spr s = new Spr(
                pal(0, 0xFFFFFF, 0x2C4C9C, 0x606880, 0xF0D040, 0x505060, 0x40C060, 0xD04040, 0x3A4258, 0xE08030),
                pal(0, 0xFFFFFF, 0x4C6CBC, 0x8088A0, 0xFFE060, 0x707080, 0x60E080, 0xF06060, 0x5A6278, 0xFFA050),
                pal(0, 0xC0C0C0, 0x303030, 0x505050, 0x909090, 0x404040, 0x707070, 0x808080, 0x383838, 0xA0A0A0));
        int vert = s.mod(7, 4, 1), side = s.mod(4, 7, 1);
        s.frameAt(1, NONE, NONE, vert, -3, -2, 0);
        s.frameAt(2, NONE, NONE, vert, -3, -2, 2);
        s.frameAt(3, NONE, NONE, side, 0, -3, 0);
        s.frameAt(4, NONE, NONE, side, -4, -3, 1);
        int ring = s.mod(14, 14, 3), dot = s.mod(4, 4, 1);
        int[][] at = {{-6, -6}, {2, -6}, {2, 2}, {-6, 2}};
        for (int k = 0; k < 4; k++) s.frameAt(5 + k, NONE, NONE, ring, -7, -7, 0, dot, at[k][0], at[k][1], 0);
        s.frameAt(14, NONE, NONE, s.mod(12, 12, 9), 0, 0, 0);     // skip
        s.frameAt(15, NONE, NONE, s.mod(10, 12, 6), 0, 0, 0);     // select / ok
        s.frameAt(16, NONE, NONE, s.mod(10, 12, 7), 0, 0, 0);     // back
        s.frameAt(17, NONE, NONE, s.mod(5, 7, 1), 0, 0, 0);       // pointer
        s.frameAt(18, NONE, NONE, s.mod(120, 12, 2), 0, 0, 0);    // highlight bar
        s.frameAt(19, NONE, NONE, s.mod(102, 8, 8), 0, 0, 0);     // progress box
        s.frameAt(22, NONE, NONE, s.mod(10, 12, 7), 0, 0, 0);     // exit
        int star = s.mod(8, 8, 4), off = s.mod(8, 8, 5);
        for (int k = 0; k < 3; k++) {
            s.frameAt(23 + k, NONE, NONE, star, 0, 0, 0);
            s.frameAt(26 + k, NONE, NONE, off, 0, 0, 0);
        }
        s.anim(0, 0);
        s.anim(5, 2, 6, 2, 7, 2, 8, 2);     // loading icon
        s.anim(3, 0);                       // left arrow
        s.anim(4, 0);                       // right arrow
        return s;
    }

    static final int[] TEXT = {0xFFF, 0xFF0, 0xF44, 0x4F4, 0x4FF, 0xFA0, 0xAEF, 0xFFF, 0xFE4, 0xAAA};

    /** /2#0: readObjectData record, type 0x11 (short[], u8 count), one 0x0RGB value per font colour. */
    static byte[] fontPalette() {
        W w = new W().b(0x11, 2 * TEXT.length);
        for (int c : TEXT) w.s(0, c);
        return w.toByteArray();
    }

    /** /2#1: font with palettes 0-9 (text colour = colour 1); glyphs for all printable ASCII. */
    static Spr font() {
        int[][] pals = new int[TEXT.length][];
        for (int k = 0; k < pals.length; k++) {
            int c = TEXT[k];
            pals[k] = new int[] {0, 0xFF000000 | (c >> 8) * 0x110000 | (c >> 4 & 15) * 0x1100 | (c & 15) * 0x11};
        }
        Spr s = new Spr(pals);
        s.lineHeight = 9;
        s.spacing = 1;
        s.glyphs.add(new int[] {' ', s.mod(3, 1, 0)});
        for (char c = '!'; c <= '~'; c++)
            s.glyphs.add(new int[] {c, s.mod(glyphWidth(c), 7, 1)});
        return s;
    }

    static int glyphWidth(char c) {
        if (c == ' ') return 3;
        return "il.,:;!'|`".indexOf(c) >= 0 ? 1 : "IJ1()[]{}\"".indexOf(c) >= 0 ? 3 : "mwMW@%#".indexOf(c) >= 0 ? 5 : 4;
    }

    static final int[] FG0 = {0x5A7A3A, 0x3A3A30, 0x707070, 0x9A6A2A, 0xBA8A3A, 0xA08050, 0xC03030, 0x405060};
    static final int[] FG1 = {0x6A7A8A, 0x3A4048, 0x8A8A9A, 0xA08040, 0xC0A050, 0x9090A0, 0xD04020, 0x506070};
    static final int[] BG = {0x10141E, 0x161C2A, 0x1A1428, 0x3A3418};

    /** /13: tile k = module k, a 10x10 block of colour k + 1. */
    static Spr tileset(int[] colours) {
        int[] p = new int[colours.length + 1];
        System.arraycopy(colours, 0, p, 1, colours.length);
        Spr s = new Spr(pal(p));
        for (int k = 0; k < colours.length; k++) s.mod(10, 10, k + 1);
        return s;
    }

    // ---------------------------------------------------------------- stages

    /** Foreground tile for a collision value: 20 ground, 19 ledge, 9 ladder, 10 ladder top, 7 platform, 2 hazard. */
    static int fgTile(int v, boolean surface) {
        return switch (v) {
            case 20 -> surface ? 0 : 1;
            case 19 -> 2;
            case 9 -> 3;
            case 10 -> 4;
            case 7 -> 5;
            case 2 -> 6;
            default -> 255;
        };
    }

    static final int COLS = 48, ROWS = 12, FEET = 99;   // every stage: 48 x 12 tiles, floor rows 10-11, feet at y 99

    static class Stage {
        final byte[] collision = new byte[COLS * ROWS];
        final W actors = new W();
        byte[] script = {0};

        void box(int x0, int y0, int x1, int y1, int v) {
            for (int y = y0; y <= y1; y++)
                for (int x = x0; x <= x1; x++) collision[x + y * COLS] = (byte) v;
        }

        /** One actor record: s8 length, then the fields as s16. */
        void add(int... f) {
            actors.b(f.length).s(f);
        }

        void token(int id, int x, int y) { add(3, id, x, y, 0, 49, 0, 0, 0, -1, -1); }
        /** n tokens 10 px apart; at y 69 they hang over the floor, out of reach but for a jump. */
        void tokens(int firstId, int x, int y, int n) { for (int k = 0; k < n; k++) token(firstId + k, x + 10 * k, y); }
        void health(int id, int x, int y) { add(3, id, x, y, 0, 43, 0, 0, 0, -1, -1); }
        /** A guard standing (state 2) or patrolling (state 3), on the floor like the player. */
        void guard(int id, int x, int skin) { guard(id, x, skin, 2); }
        void guard(int id, int x, int skin, int state) { add(9, id, x, FEET, 0, state, 1, 3, 3, -1, skin & 1, -1, skin); }
        void checkpoint(int id, int x) { add(2, id, x, FEET, 0, 0, 0); }
        void exit(int x) { add(5, 99, x, FEET - 29, 0, 4, 0, -1, -1, -1, 0, 0, 20, 29); }

        /** Trigger zone (type 8): box (x, y, x+w, y+h), hidden. */
        void trigger(int id, int state, int x, int y, int w, int h, int link, int partner, int style, int variant) {
            add(8, id, x, y, 0, state, 0x90, 0, 0, w, h, link, partner, style, 0, variant);
        }

        byte[][] entries() {
            byte[] fg = new byte[COLS * ROWS], fgFlip = new byte[(COLS * ROWS + 3) / 4];
            for (int i = 0; i < COLS * ROWS; i++) {
                boolean surface = i < COLS || collision[i - COLS] < 19;
                fg[i] = (byte) fgTile(collision[i], surface);
                if (collision[i] == 20 && surface && i % 2 == 1) fgFlip[i >> 2] |= 1 << (3 - (i & 3)) * 2;  // flip X
            }
            int bw = 16, bh = ROWS + 2;  // background repeats every 16 columns; 2 spare rows
            byte[] bg = new byte[bw * bh];
            for (int y = 0; y < bh; y++)
                for (int x = 0; x < bw; x++)
                    bg[x + y * bw] = (byte) (x % 8 == 3 && y % 5 == 2 ? 3 : y >= 8 ? 2 : (x + y) % 4 == 0 ? 1 : 0);
            byte[] dims = new W().s(COLS, ROWS).toByteArray();
            return new byte[][] {actors.toByteArray(), collision, dims, fg, dims, fgFlip, script, bg,
                    new W().s(bw, bh).toByteArray(), new byte[(bw * bh + 3) / 4]};
        }
    }

    /** A script block: u16 keyframe, s8 command count, commands. */
    static W at(int keyframe, int count) { return new W().s(keyframe).b(count); }

    /** One animation with one camera track (kind 1). */
    static W cameraAnim(int id, W... blocks) {
        W w = new W().s(id).b(1).s(0).b(1, 0).s(blocks.length);
        for (W b : blocks) w.a(b.toByteArray());
        return w;
    }

    static Stage stage(int n) {
        Stage s = new Stage();
        s.box(0, 10, COLS - 1, ROWS - 1, 20);    // floor
        s.box(0, 0, 0, 9, 20);                   // side walls
        s.box(COLS - 1, 0, COLS - 1, 9, 20);
        s.add(0, 1, 25, FEET, 0, 0, 0);          // the player
        s.add(12, 90, 30, FEET, 0, 71, 0x80, 0, 0, 0, 0);  // idle overlay: makes the stage load bank 9 (effects)
        switch (n) {
            case 0 -> {
                s.box(14, 6, 17, 6, 19);                                // floating ledge: jump at it to grab it
                s.trigger(10, 4, 40, 60, 40, 39, 0, -1, 0, 0);          // hint: string 0
                s.health(11, 80, FEET);
                s.tokens(12, 100, FEET, 3);
                s.token(15, 160, 59);                                   // on the ledge
                s.trigger(16, 21, 190, 60, 20, 39, 1, -1, 3, 0);        // dialog: rows 1-3
                s.checkpoint(17, 220);
                s.guard(18, 300, 0, 3);                                 // patrols 3 tiles each way
                s.token(19, 380, FEET);
                int id = 100;
                for (int x : new int[] {144, 152, 168, 176}) s.token(id++, x, 59);   // on the ledge beside token 15
                s.tokens(104, 330, 69, 7);                              // 16 tokens in all: the token goal
                s.exit(450);
            }
            case 1 -> {
                s.box(14, 7, 16, 9, 19);                                // tall block: climb it, or take the door
                s.box(20, 5, 32, 5, 19);                                // upper walk
                s.box(33, 5, 33, 5, 7);                                 // landing plank: step off the ladder onto it
                s.box(34, 5, 34, 5, 10);                                // ladder top at its right end
                s.box(34, 6, 34, 9, 9);                                 // ladder down to the floor
                s.checkpoint(20, 60);
                s.add(4, 21, 100, FEET - 1, 0, 0, 0, 22, -1, 0, 0);     // door: leads to door 22
                s.add(4, 22, 230, 48, 0, 0, 0, -1, -1, 0, 0);           // door on the upper walk (arrival only)
                s.health(23, 80, FEET);
                s.token(24, 155, 69);                                   // on top of the block
                for (int k = 0; k < 3; k++) s.token(25 + k, 260 + 20 * k, 49);
                s.trigger(28, 4, 40, 60, 40, 39, 0, -1, 0, 0);
                s.guard(29, 390, 1);
                s.tokens(100, 180, 69, 16);                             // under the upper walk
                s.token(116, 210, 49);
                s.token(117, 220, 49);
                s.token(118, 240, 49);                                  // 23 in all
                s.exit(450);
            }
            case 2 -> {
                s.box(19, 10, 22, 10, 0);                               // dip, one row deep: hop out on either side
                s.add(11, 31, 210, 10, 0, 0, 0, 7, 0, 0, 0);            // rope over the dip, 7 segments
                s.trigger(32, 4, 120, 60, 50, 39, 0, -1, 0, 0);
                s.token(33, 150, FEET);
                s.checkpoint(34, 250);
                s.guard(35, 280, 1);
                s.add(26, 36, 320, FEET, 0, 234, 0, 1);                 // springboard, palette 1
                s.token(37, 345, FEET);
                s.add(18, 38, 400, FEET, 0, 0, 1);                      // type 18 guard
                s.health(39, 420, FEET);
                s.tokens(100, 40, 69, 15);                              // 17 in all
                s.exit(450);
            }
            case 3 -> {
                s.guard(40, 150, 0);                                    // the sentry
                s.trigger(41, 31, 100, 60, 10, 39, -1, 40, 0, 45);      // timer: 45 s once the sentry is down
                s.trigger(42, 33, 170, 60, 30, 39, -1, -1, 0, 0);       // shows the timer
                // camera zone, always updated: while the player is in 200..320 the camera stops at x 330
                s.add(22, 43, 200, 60, 0, 0, 0x10, 120, -60, 10, 120, 120, 60, 11, -1);
                s.token(44, 230, FEET);
                s.guard(45, 290, 0);
                s.checkpoint(46, 340);
                s.token(47, 370, FEET);
                s.trigger(48, 34, 400, 60, 20, 39, -1, -1, 0, 0);       // stops the timer
                s.tokens(100, 30, 69, 22);                              // 24 in all
                s.exit(450);
            }
            case 4 -> {
                s.checkpoint(50, 120);
                s.token(51, 160, FEET);
                s.add(5, 52, 200, FEET - 29, 0, 1, 0, -1, -1, 1, 0, 0, 10, 29);  // starts script animation 1
                s.guard(53, 300, 0);                                    // the lookout
                s.health(54, 350, FEET);
                s.token(55, 390, FEET);
                s.box(41, 10, 42, ROWS - 1, 0);                         // pit: jump over it
                s.trigger(56, 35, 410, 105, 20, 14, -1, -1, 0, 0);      // falling into it fails the stage
                s.tokens(100, 30, 69, 17);                              // 19 in all
                s.exit(450);
                W w = new W().b(3);
                // 1: lock, letterbox, pan to show the lookout and the player (the prompt is drawn at the
                // player), dialog rows 1-3, prompt for key 5, then branch to 2 (hit) or 3 (miss)
                w.a(cameraAnim(1, at(0, 2).b(37).s(4).b(38).s(1, 0), at(12, 1).b(11).s(185, 12),
                        at(14, 1).b(39).s(0, 1, 3), at(16, 1).b(105).s(32), at(40, 1).b(106).s(2, 3)).toByteArray());
                // 2 (hit): message 4, letterbox off, unlock
                w.a(cameraAnim(2, at(0, 1).b(107).s(4, 40), at(6, 2).b(38).s(2, 0).b(37).s(5)).toByteArray());
                // 3 (miss): message 5, then the scripted fail screen
                w.a(cameraAnim(3, at(0, 1).b(107).s(5, 30), at(6, 1).b(38).s(4, 0)).toByteArray());
                s.script = w.toByteArray();
            }
            default -> {
                s.checkpoint(60, 80);
                s.health(61, 120, FEET);
                s.add(21, 62, 300, FEET, 0, 0, 1);                      // the boss, facing left
                s.health(63, 400, FEET);
                s.tokens(100, 30, 69, 6);                               // the stage's token goal
            }
        }
        return s;
    }

    // ---------------------------------------------------------------- strings

    static final String[] UI = {
        /* 0 */ "Quit", "New game", "Continue", "Select stage", "Options", "Help", "About", "Exit game",
        /* 8 */ "Press 5", "Stage", "Resume", "Restart", "Try again?", "Save and exit the game?", "Yes", "No",
        /* 16 */ "Select", "Back", "Menu", "Skip", "Enable sound?", "On", "Off", "Pause",
        /* 24 */ "Loading", "Restart the stage?",
        /* 26: About, $VVV becomes the MIDlet version */ "A stealth platform game. Version $VVV. Thanks for playing!",
        /* 27 */ "Credits",
        /* 28 */ "More games", "Easy", "Normal", "Hard",
        /* 32: help pages */
        "Move: 4 and 6 walk left and right. Keep holding to run.",
        "Jump: 2 jumps straight up, 1 and 3 jump to the side.",
        "Crouch: 8 crouches. Walk while crouched to crawl.",
        "Fight: 5 punches. Press 5 again to chain up to three hits.",
        "Gadget: * throws a gadget that stuns a guard.",
        "Takedown: press 5 behind an unaware or stunned guard.",
        "Climb: run or jump at a ledge to grab it. 2 climbs up, 8 lets go.",
        "Ladders and ropes: 2 and 8 climb. On a rope 4 and 6 swing, 1 and 3 jump off.",
        "Stealth: stay out of sight. Doors only work while no guard is after you.",
        "Pickups: red packs restore health, gold tokens count for the goals.",
        "Pause: the left soft key pauses. Checkpoints keep your progress.",
        /* 43 */ "All stages cleared. Thank you for playing!",
        /* 44 */ "You were spotted.", "You missed the cue.", "The alarm went off.", "You fell.", "Time ran out.",
        /* 49 */ "Stage clear", "Score", "Best", "Total", "Bonus", "Press 5 to start", "Hint",
        /* 56 */ "Erase all saved progress?", "Saving", "Time", "OK", "Music", "Sound", "Reset progress",
        /* 63 */ "Visit website",
        /* 64 */ "Level", "+1", "Start", "Paused", "Quit to the main menu?", "There is no progress to reset.",
        /* 70 */ "Progress has been reset.", "Alert", "Hidden", "Caught", "Health", "Tokens", "Keys",
        /* 77: stage intros */
        "Stage 1. Slip into the compound.", "Stage 2. Cross the yard.", "Stage 3. Get over the gap.",
        "Stage 4. Beat the alarm.", "Stage 5. Pass the lookout.", "Stage 6. Face the warden.",
        /* 83 */ "Restart from:", "Last checkpoint", "Stage start", "Restart from the last checkpoint?",
        "Restart from the start of the stage?", "Retry", "Give up", "Play",
        /* 91: goal labels, then goal names (94, 96, 98, 100) each followed by its caption */
        "Tokens", "Speed", "Skill", "Collect tokens", "Tokens:", "Beat the time", "Time:", "Stay hidden", "Alerts:",
        "Take down guards", "Takedowns:", "Objectives",
        /* 103: stage names */
        "Compound", "Yard", "Gap", "Alarm", "Lookout", "Warden",
        /* 109 */ "Website", "Extras", "Goal counter", "Knockout gadget", "Tough skin", "Extra health",
        /* 115: extra descriptions */
        "Shows collected tokens against the stage goal.", "The gadget knocks guards out instead of stunning them.",
        "You take less damage from hits.", "Raises maximum health from 60 to 100.",
        /* 119: unlock notices */
        "New extra: goal counter", "New extra: knockout gadget", "New extra: tough skin", "New extra: extra health",
        /* 123 */ "Unlocked!"
    };

    /**
     * Per stage: 0 hint, 1-3 dialog rows (leading digit = portrait style), 4 success and 5 failure
     * messages (script opcode 107, drawn as one line: keep them short).
     */
    static final String[][] STAGE = {
        {"Walk with 4 and 6. Jump at the ledge to grab it.", "1 Control here. You are inside the compound.",
            "2 Copy. What is ahead?", "1 One guard at the gate. Get behind him and press 5.",
            "Well done.", "You were seen."},
        {"Doors work only while no guard is after you.", "1 The yard has an upper walk.",
            "2 I see a door and a ladder.", "1 The door takes you up. The ladder brings you down.",
            "Nice climbing.", "Back to the start."},
        {"Jump to the rope. Swing with 4 and 6, jump off with 1 or 3.", "1 Mind the gap.", "2 There is a rope over it.",
            "1 And a springboard past it.", "Safe landing.", "You fell."},
        {"Once the sentry is down, the alarm timer runs.", "1 That sentry carries the alarm.", "2 And if he drops?",
            "1 Then you have 45 seconds to get out.", "Alarm off.", "Out of time."},
        {"Watch for the prompt and press the key it shows.", "1 The lookout sees the whole path.",
            "2 Can I get past him?", "1 Wait for my signal, then press 5.", "Clean takedown.", "Too slow. He saw you."},
        {"Hit the warden only while he is out of breath.", "1 The warden guards the last door.", "2 How do I beat him?",
            "1 Let him tire himself out, then strike.", "The warden is down.", "The warden won."}
    };

    /** /15: entry 0 = table 0 (interface), entries 1-6 = stage tables. */
    static byte[][] strings() {
        byte[][] t = new byte[7][];
        t[0] = table(UI);
        for (int s = 0; s < 6; s++) {
            String[] rows = new String[20];
            for (int k = 0; k < 20; k++)   // 19: the armoured-guard tip (Actor.updatePlayer, stage 0)
                rows[k] = k < STAGE[s].length ? STAGE[s][k]
                        : k == 19 ? "Tip: armoured guards block. Land two hits, then wait." : "Note " + k;
            t[1 + s] = table(rows);
        }
        return t;
    }

    /**
     * Breaks a string into lines of at most 100 pixels with '\n': many screens draw text with
     * Sprite.drawText, which breaks lines only there (the wrapping readers honour '\n' too).
     */
    static String page(String text) {
        StringBuilder out = new StringBuilder();
        int width = 0;
        for (String word : text.split(" ")) {
            int w = 0;
            for (char c : word.toCharArray()) w += glyphWidth(c) + 1;
            if (width > 0 && width + 4 + w > 100) {
                out.append('\n');
                width = 0;
            } else if (width > 0) {
                out.append(' ');
                width += 4;
            }
            out.append(word);
            width += w;
        }
        return out.toString();
    }

    /** u32 N, N x u32 cumulative end offsets, then the UTF-8 text. */
    static byte[] table(String[] rows) {
        W text = new W(), w = new W().i(rows.length);
        for (String r : rows) {
            text.a(page(r).getBytes(java.nio.charset.StandardCharsets.UTF_8));
            w.i(text.size());
        }
        return w.a(text.toByteArray()).toByteArray();
    }
}
