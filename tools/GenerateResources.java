/*
 * Builds the game's resources from code and writes them under root: solid-colour PNGs, MIDI tunes
 * and packed sheets whose pieces are all crops of one solid image. Each sheet is described through
 * a Sheet: frame turns rectangle lists into region-indexed draw commands and collision boxes, and
 * seq names animations as lists of frame indexes. Sheet.write then encodes regions, boxes, pieces
 * and sequences with table, recompresses the image with packPng and bundles all seven entries with
 * pack. A Sheet must be complete before write, since write reads its lists once, and main sets
 * root before anything is written.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's placeholder resources: plain one-colour images, sprite sheets packed in
 * ResourceImageLoader's format (entries 0 to 5 the tables SpriteSheet reads, 6 the image) and short tunes.
 * Run from the project's root: java tools/GenerateResources.java [folder, src/main/resources by default]
 */
public class GenerateResources {
    /**
     * Output folder; main replaces it from its first argument before any write, and write resolves
     * every resource name against it.
     */
    static File root = new File("src/main/resources");

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            root = new File(args[0]);
        }
        write("/other/006.png", png(180, 40, 0x3060c0));
        write("/other/009.png", png(160, 60, 0xc08030));
        write("/other/music.png", png(32, 32, 0x40c040));
        write("/other/MAIN.png", png(240, 320, 0x283850));
        write("/other/moreGame.png", png(240, 320, 0x603070));
        // LogoData holds nine packed images: entry 0 a 200 by 90 banner, entries 1 to 8 identical
        // 40 by 40 tiles.
        List<byte[]> logo = new ArrayList<>();
        logo.add(packPng(png(200, 90, 0x303030)));
        for (int i = 1; i < 9; i++) {
            logo.add(packPng(png(40, 40, 0xe0a020)));
        }
        write("/LogoData", pack(logo));
        menu();
        ui();
        // Each row gives the file prefix, the backdrop colour in hex and the widths of its stages;
        // 001 thus gets three 960-wide stages, framed as 2, 3 and 4 by stage.
        for (String[] stage : new String[][] { { "001", "303838", "960 960 960" }, { "011", "383020", "960 960" },
                { "012", "203828", "480 960" }, { "013", "302030", "1440 960 960" }, { "014", "282838", "960 960" },
                { "015", "381818", "960 480" } }) {
            stage("/" + stage[0] + "Data", Integer.parseInt(stage[1], 16), stage[2].split(" "));
        }
        // Each seq call maps an animation id to a list of fighter frame indexes, and ids skipped
        // here hold a one-frame sequence of frame 0.
        Sheet player = fighter(0x3070e0, 24, 48);
        player.seq(0, 0, 0, 1, 1).seq(1, 9, 9).seq(3, 1, 0, 1, 0).seq(4, 9, 1).seq(5, 3, 3, 3).seq(6, 4, 4, 4, 4, 4)
                .seq(7, 3, 3, 4, 4).seq(8, 8, 8, 0).seq(12, 9, 9, 9, 6, 6, 9).seq(13, 1, 2, 2, 0).seq(14, 1, 2, 2, 0)
                .seq(15, 1, 2, 2, 0).seq(16, 1, 1, 2, 2, 2, 2, 0).seq(20, 9, 7, 7, 9).seq(21, 5, 5, 5, 5, 5, 5)
                .seq(25, 8, 8, 8).seq(26, 9, 7, 7, 9).seq(28, 9, 1).seq(29, 9, 1).seq(30, 9, 9).seq(31, 9, 9)
                .seq(32, 4, 10, 4, 10, 4, 10).write("/000Data");
        // Four enemy files that differ only in colour; all share enemySequences and a 22 by 44
        // figure.
        String[][] enemies = { { "003", "50a050" }, { "004", "a05020" }, { "005", "8040a0" }, { "008", "c03030" } };
        for (String[] enemy : enemies) {
            enemySequences(fighter(Integer.parseInt(enemy[1], 16), 22, 44)).write("/" + enemy[0] + "Data");
        }
        bossSequences(fighter(0x806040, 36, 64)).write("/boss1Data");
        // Boss 2's sequence 16 alternates frame 4, the down pose, with the empty frame 10, 17
        // pairs in all.
        short[] dying = new short[34];
        for (int i = 0; i < dying.length; i++) {
            dying[i] = (short) (i % 2 == 0 ? 4 : 10);
        }
        bossSequences(fighter(0xb02020, 36, 64)).seq(16, dying).write("/boss2Data");
        bossSequences(fighter(0x400060, 36, 64)).write("/boss3Data");
        // This fighter uses only frames 0, 1, 2, 5, 11 and 12, through four sequences of its own.
        fighter(0x202020, 40, 70).seq(0, 0, 0, 1, 1).seq(1, 5, 5, 5, 5).seq(2, 2, 2, 2, 0).seq(3, 11, 12)
                .write("/NofightBossData");
        items();
        // the start jingle plays once: it must outlast the logo, as MicroEmulator closes a player that has ended
        midi("/mid/tiger.mid", 64, 67, 72, 67, 76, 72, 67, 64, 60, 64, 67, 72, 76, 79, 76, 72, 67, 72, 76, 79, 84, 79, 76, 72);
        midi("/mid/0.mid", 57, 60, 64, 60, 62, 65, 69, 65);
        midi("/mid/1.mid", 48, 55, 52, 55, 50, 57, 53, 57);
    }

    // a fighter's frames: 0 stand, 1 step, 2 punch, 3 hurt, 4 down, 5 spin, 6 shot, 7 swing, 8 crouch,
    // 9 holding, 10 blank, 11 and 12 the student form
    static Sheet fighter(int color, int w, int h) {
        Sheet s = new Sheet(color);
        // The body box spans two pixels past each side of the figure at foot level, as x1, y1, x2,
        // y2; for the player's w of 24 that is -14, -6, 14, 6.
        int[] body = { -w / 2 - 2, -6, w / 2 + 2, 6 };
        // Figures stand on their origin: x runs from -w/2 and y from -h up to 0, so the anchor
        // point is the feet.
        int[] stand = { -w / 2, -h, w, h };
        s.frame(stand, body, null);
        s.frame(new int[] { -w / 2, -h + 2, w, h - 2 }, body, null);
        // The punch adds a 24-wide arm at three quarters of the height and an attack box reaching
        // 32 pixels past the half width; for w 24 the box is 8, -8, 44, 8.
        s.frame(join(stand, new int[] { w / 2 - 2, -h * 3 / 4, 24, 6 }), body, new int[] { w / 2 - 4, -8, w / 2 + 32, 8 });
        s.frame(new int[] { -w / 2 - 4, -h + 6, w, h - 6 }, body, null);
        s.frame(new int[] { -h / 2, -10, h, 10 }, body, null);
        s.frame(join(stand, new int[] { -w / 2 - 28, -h * 3 / 4, w + 56, 6 }), body, new int[] { -w / 2 - 32, -10, w / 2 + 32, 10 });
        s.frame(join(stand, new int[] { w / 2, -h * 2 / 3, 150, 2 }), body, new int[] { w / 2, -8, w / 2 + 160, 8 });
        s.frame(join(stand, new int[] { w / 2 - 2, -h + 4, 30, 6 }), body, new int[] { w / 2 - 4, -10, w / 2 + 48, 10 });
        s.frame(new int[] { -w / 2, -h * 2 / 3, w, h * 2 / 3 }, body, null);
        s.frame(join(stand, new int[] { w / 2 - 2, -h / 2, 16, 4 }), body, null);
        // An empty rect list gives a frame with no pieces, so it draws nothing but still keeps its
        // body box.
        s.frame(new int[0], body, null);
        s.frame(new int[] { -w / 2 + 2, -h + 8, w - 4, h - 8, -w / 2 - 8, -4, w + 16, 6 }, body, null);
        s.frame(new int[] { -w / 2 + 2, -h + 10, w - 4, h - 10, -w / 2 - 12, -4, w + 24, 6 }, body, null);
        return s;
    }

    static Sheet enemySequences(Sheet s) {
        // Enemies set no sequence for id 4 or ids 9 to 12, so those hold the one-frame filler that
        // seq pads with.
        return s.seq(0, 0, 0, 1, 1).seq(1, 0, 0).seq(2, 0, 1, 0, 1).seq(3, 1, 0, 1, 0, 1, 0).seq(5, 3, 3, 3)
                .seq(6, 4, 4, 4, 4).seq(7, 3, 4, 4, 4).seq(8, 4, 0, 0).seq(13, 0, 2, 2, 0).seq(14, 0, 0, 2, 2, 0)
                .seq(15, 11, 11, 11, 11).seq(16, 11, 12, 11, 12).seq(17, 11, 0, 11, 0);
    }

    static Sheet bossSequences(Sheet s) {
        // seq replaces an existing id outright, so these three calls override the enemy lists for
        // ids 1, 5 and 15 and keep the rest.
        return enemySequences(s).seq(1, 0, 0, 0).seq(5, 3, 3).seq(15, 5, 5, 5, 5, 5);
    }

    // frame 0 the backdrop, 1 the overlay, 2 + stage each stage: its width and depth are rect 1
    static void stage(String name, int color, String[] widths) throws Exception {
        Sheet s = new Sheet(color);
        // Frame 0 fills the 240 by 150 screen area; frame 1 is empty.
        s.frame(new int[] { 0, 0, 240, 150 }, null, null);
        s.frame(new int[0], null, null);
        for (String width : widths) {
            int w = Integer.parseInt(width);
            int[] planks = new int[0];
            // Planks are 76 wide at an 80-pixel pitch, so a 960-wide stage gets 12, at x 0 to 880,
            // each 170 tall starting 10 above the top.
            for (int x = 0; x < w; x += 80) {
                planks = join(planks, new int[] { x, -10, 76, 170 });
            }
            s.frame(planks, new int[] { 0, 0, w, 150 }, null);
        }
        s.write(name);
    }

    static void menu() throws Exception {
        Sheet s = new Sheet(0xe0c060);
        for (int i = 0; i < 4; i++) {
            // Frames 0 to 3 widen by 20 each, from 160 to 220, and sequence 0 plays them out and
            // back.
            s.frame(new int[] { -80 - 10 * i, -170, 160 + 20 * i, 30 }, null, null);
        }
        s.frame(new int[] { -60, 55, 120, 16 }, null, null);
        s.frame(new int[] { -50, 55, 100, 16 }, null, null);
        s.frame(new int[] { -100, 110, 200, 4 }, null, null);
        // Frames 7 to 20 are the seven-item list once per sound setting and selected item, at
        // index 7 + 7 * sound + selected.
        for (int sound = 0; sound < 2; sound++) {
            for (int selected = 0; selected < 7; selected++) {
                int[] items = new int[0];
                for (int j = 0; j < 7; j++) {
                    int y = -120 + 24 * j;
                    // The selected item is a larger 120 by 18 box; with sound on, item 3 also gets
                    // an 8 by 8 mark to its right.
                    items = join(items, j == selected ? new int[] { -60, y - 2, 120, 18 } : new int[] { -40, y, 80, 14 });
                    if (j == 3 && sound == 1) {
                        items = join(items, new int[] { 64, y + 3, 8, 8 });
                    }
                }
                s.frame(items, null, null);
            }
        }
        // Sequence 1 lists the sound-off frames in selection order and sequence 2 the sound-on
        // ones; sequence 3 is the lone frame 6.
        s.seq(0, 0, 1, 2, 3, 2, 1).seq(1, 7, 8, 9, 10, 11, 12, 13).seq(2, 14, 15, 16, 17, 18, 19, 20).seq(3, 6);
        s.write("/menuData");
    }

    static void ui() throws Exception {
        Sheet title = new Sheet(0xc0a060);
        title.frame(new int[] { -100, -140, 200, 24 }, null, null);
        // Each k adds four widening bars, frames 1 + 4k to 4 + 4k, set 8 pixels lower per k, and
        // seq k plays them; for k 1 that is frames 5 to 8.
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 4; i++) {
                title.frame(new int[] { -(i + 1) * 20, -100 + 8 * k, (i + 1) * 40, 12 }, null, null);
            }
            title.seq(k, 1 + 4 * k, 2 + 4 * k, 3 + 4 * k, 4 + 4 * k);
        }
        title.write("/UIData");

        // matrixData[0]: rect 1 the HP bar, rect 2 the power bar
        Sheet hud = new Sheet(0xd04040);
        hud.frame(new int[] { 4, 4, 28, 28, 38, 6, 104, 18 }, new int[] { 40, 8, 140, 14 }, new int[] { 40, 18, 140, 22 });
        hud.frame(new int[] { 0, 0, 100, 6 }, null, null);
        hud.frame(new int[] { 0, 0, 100, 4 }, null, null);
        hud.frame(new int[0], null, null);
        // the pause menu: 4 and 5 its items with the music off and on, 6 to 10 the cursor
        int[] pause = { -30, -55, 60, 10, -30, -35, 60, 10, -30, -15, 60, 10, -30, 5, 60, 10 };
        hud.frame(pause, null, null);
        hud.frame(join(pause, new int[] { 34, -35, 8, 10 }), null, null);
        // Five cursor frames, 6 to 10; -35 appears twice, so two of them put the cursor on the
        // same row.
        for (int y : new int[] { -55, -35, -35, -15, 5 }) {
            hud.frame(new int[] { -44, y + 1, 8, 8 }, null, null);
        }
        // Frames 11 to 13 shift right by 4 each, and sequence 1 shows each of them for three
        // steps.
        for (int i = 0; i < 3; i++) {
            hud.frame(new int[] { -10 + 4 * i, -4, 14, 8, 4 + 4 * i, -8, 6, 16 }, null, null);
        }
        // Empty frames fill indexes 14 to 20 so that the line below lands at frame 21.
        while (hud.pieces.size() < 21) {
            hud.frame(new int[0], null, null);
        }
        hud.frame(new int[] { 0, -24, 240, 2 }, null, null);
        hud.seq(0, 3).seq(1, 11, 11, 11, 12, 12, 12, 13, 13, 13).write("/gameUIData");

        // digits as seven segments: frames 10 to 19 are 0 to 9, 30 is +, 31 is -
        int[][] segments = { { 0, 0, 6, 2 }, { 4, 0, 2, 5 }, { 4, 5, 2, 5 }, { 0, 8, 6, 2 }, { 0, 5, 2, 5 }, { 0, 0, 2, 5 }, { 0, 4, 6, 2 } };
        // Bit i of a mask turns on segments[i]: bits 0 to 6 are top, upper right, lower right,
        // bottom, lower left, upper left and middle, so the mask 0x07 for 7 lights the top and
        // both right segments.
        int[] digits = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };
        Sheet numbers = new Sheet(0xffffff);
        for (int f = 0; f < 48; f++) {
            int[] glyph = new int[0];
            // Frames 30 and 31 both light only the middle bar; every other frame f shows digit f %
            // 10, so the digits repeat across all 48 frames apart from those two.
            int mask = f == 30 ? 0x40 : f == 31 ? 0x40 : digits[f % 10];
            for (int i = 0; i < 7; i++) {
                if ((mask >> i & 1) != 0) {
                    glyph = join(glyph, segments[i]);
                }
            }
            // Frame 30 adds a vertical stroke through the middle bar, turning the minus into a
            // plus.
            numbers.frame(f == 30 ? join(glyph, new int[] { 2, 2, 2, 6 }) : glyph, null, null);
        }
        numbers.write("/numberData");

        Sheet hits = new Sheet(0xffa000);
        for (int size : new int[] { 8, 14, 20 }) {
            hits.frame(new int[] { -size / 2, -size / 2, size, size }, null, null);
        }
        // All five hit sequences grow through the same three squares, 8, 14 and 20 wide.
        for (int k = 0; k < 5; k++) {
            hits.seq(k, 0, 1, 2);
        }
        hits.write("/txData");

        // portraits slide in from the left for white text; a bubble holds black text
        Sheet dialog = new Sheet(0xf0e0b0);
        dialog.frame(new int[] { 0, -150, 70, 150 }, null, null);
        // Padding to 23 frames fixes the indexes; the pieces of frames 6, 11, 13, 14 and 22 are
        // then replaced in place, while their boxes stay the zero box the padding wrote.
        while (dialog.pieces.size() < 23) {
            dialog.frame(new int[0], null, null);
        }
        dialog.pieces.set(6, dialog.commands(new int[] { -5, -5, 10, 10 }));
        for (int f : new int[] { 11, 13, 14 }) {
            dialog.pieces.set(f, dialog.commands(new int[] { -36, -56, 32, 36 }));
        }
        dialog.pieces.set(22, dialog.commands(new int[] { 0, 0, 20, 8 }));
        // Pieces and frames are appended together, so the list size is the index the next frame
        // gets: here 23, and slide below becomes 28.
        int first = dialog.pieces.size();
        for (int i = 0; i < 5; i++) {
            int size = 6 + 6 * i;
            dialog.frame(new int[] { -size / 2, -60 - size / 2, size, size }, null, null);
        }
        dialog.seq(1, first, first + 1, first + 2, first + 3, first + 4);
        int slide = dialog.pieces.size();
        for (int i = 0; i < 4; i++) {
            dialog.frame(new int[] { -60 + 20 * i, -150, 70, 150 }, null, null);
        }
        dialog.seq(3, slide, slide + 1, slide + 2, slide + 3).seq(8, slide, slide + 1, slide + 2, slide + 3);
        // Dialog kinds 4 to 6 each get four bubble frames growing from 46 by 34 to 184 by 136
        // around x 120, with a portrait on the right whose width shrinks from 40 to 20.
        for (int k = 4; k <= 6; k++) {
            int portrait = 80 - 10 * k;
            int bubble = dialog.pieces.size();
            for (int i = 0; i < 4; i++) {
                int w = 46 * (i + 1), h = 34 * (i + 1);
                dialog.frame(new int[] { 120 - w / 2, -180 - h / 2, w, h, 240 - portrait, -100, portrait, 100 }, null, null);
            }
            dialog.seq(k, bubble, bubble + 1, bubble + 2, bubble + 3);
        }
        dialog.write("/diaLogData");
    }

    // breakables 0 to 5, items 12 to 21 by kind, the shot 22 and the blast 23
    static void items() throws Exception {
        Sheet s = new Sheet(0xe0e040);
        // Items share one body box, 24 wide and 6 deep at their base.
        int[] body = { -12, -6, 12, 6 };
        s.frame(new int[] { -12, -24, 24, 24 }, body, null);
        // Frames 1 and 4 split the blocks of frames 0 and 3 into two halves with a two-pixel gap
        // between them; frames 2 and 5 are low flat pieces without a body box.
        s.frame(new int[] { -12, -24, 11, 24, 1, -22, 11, 22 }, body, null);
        s.frame(new int[] { -14, -6, 28, 6 }, null, null);
        s.frame(new int[] { -10, -28, 20, 28 }, body, null);
        s.frame(new int[] { -10, -28, 9, 28, 1, -26, 9, 26 }, body, null);
        s.frame(new int[] { -12, -4, 24, 4 }, null, null);
        s.seq(0, 0).seq(1, 1, 1).seq(2, 2, 2, 2).seq(3, 3).seq(4, 4, 4).seq(5, 5, 5, 5);
        int[][] kinds = { { 16, 16 }, { 10, 10 }, { 16, 8 }, { 10, 6 }, { 26, 4 }, { 20, 6 }, { 12, 12 }, { 14, 8 }, { 8, 8 }, { 6, 6 } };
        // Item kinds 0 to 9 become frames 6 to 15 and sequences 12 to 21, one frame each, sized by
        // the width and height pairs in kinds.
        for (int k = 0; k < kinds.length; k++) {
            s.seq(12 + k, s.frame(new int[] { -kinds[k][0] / 2, -kinds[k][1], kinds[k][0], kinds[k][1] }, body, null));
        }
        short[] shot = new short[4];
        for (int i = 0; i < 4; i++) {
            int size = 8 + 8 * i;
            shot[i] = (short) s.frame(new int[] { -size / 2, -30 - size / 2, size, size }, null, null);
        }
        short[] blast = new short[18];
        for (int i = 0; i < 18; i++) {
            // Size rises from 10 to 60 over i 0 to 8, holds at 60 for i 9, and falls back to 10 at
            // i 17; for i 4 it is 10 + 200 / 8 = 35.
            int size = 10 + 50 * (i < 9 ? i : 17 - i) / 8;
            blast[i] = (short) s.frame(new int[] { -size / 2, -size, size, size }, null, null);
        }
        s.seq(22, shot).seq(23, blast).write("/002Data");
    }

    /**
     * Collects one packed sheet: regions are the distinct piece sizes, pieces and boxes are
     * parallel rows per frame, and sequences are rows per animation, which write encodes in that
     * order.
     */
    static class Sheet {
        final int color;
        final List<int[]> regions = new ArrayList<>();
        final List<short[]> pieces = new ArrayList<>();
        final List<short[]> boxes = new ArrayList<>();
        final List<short[]> sequences = new ArrayList<>();

        Sheet(int color) {
            this.color = color;
        }

        /**
         * Returns the index of a region of this size, adding one only for a size not seen before,
         * so pieces of equal size share a region.
         */
        int region(int w, int h) {
            for (int i = 0; i < regions.size(); i++) {
                if (regions.get(i)[0] == w && regions.get(i)[1] == h) {
                    return i;
                }
            }
            regions.add(new int[] { w, h });
            return regions.size() - 1;
        }

        // rects: x, y, w, h for each piece; body and attack: x1, y1, x2, y2 (rects 1 and 2 of matrixData)
        int frame(int[] rects, int[] body, int[] attack) {
            // Rect 0 of every box row is all zeros; body and attack follow it, so attack lands in
            // rect 2 only when a body is given.
            int[] box = new int[4];
            if (body != null) {
                box = join(box, body);
            }
            if (attack != null) {
                box = join(box, attack);
            }
            // pieces and boxes are added together so that one index names the same frame in both.
            pieces.add(commands(rects));
            boxes.add(shorts(box));
            return pieces.size() - 1;
        }

        // frameList row: region, transform, x, y for each piece
        short[] commands(int[] rects) {
            // Width and height are replaced by a region index and each transform value stays 0;
            // rects must hold a multiple of four values, or the loop indexes past the end.
            short[] commands = new short[rects.length];
            for (int i = 0; i < rects.length; i += 4) {
                commands[i] = (short) region(rects[i + 2], rects[i + 3]);
                commands[i + 2] = (short) rects[i];
                commands[i + 3] = (short) rects[i + 1];
            }
            return commands;
        }

        Sheet seq(int id, short[] frames) {
            // Ids below id with no sequence yet are padded with a one-frame sequence of frame 0,
            // so the table has no gaps.
            while (sequences.size() <= id) {
                sequences.add(new short[] { 0 });
            }
            sequences.set(id, frames);
            return this;
        }

        Sheet seq(int id, int... frames) {
            return seq(id, shorts(frames));
        }

        void write(String name) throws Exception {
            // Every region sits at 0, 0 of one image as wide as the widest and as tall as the
            // tallest region, so each region is a top-left crop of the same solid colour; w and h
            // start at 1 so a sheet with no regions still gets a 1 by 1 image.
            int w = 1, h = 1;
            short[] flat = new short[regions.size() * 4];
            for (int i = 0; i < regions.size(); i++) {
                w = Math.max(w, regions.get(i)[0]);
                h = Math.max(h, regions.get(i)[1]);
                flat[i * 4 + 2] = (short) regions.get(i)[0];
                flat[i * 4 + 3] = (short) regions.get(i)[1];
            }
            // The region table is a single row with four values per region; entries 4 and 5 are
            // empty, so each is stored as its tag byte alone.
            GenerateResources.write(name, pack(Arrays.asList(table(Arrays.asList(flat)), table(boxes), table(pieces),
                    table(sequences), new byte[0], new byte[0], packPng(png(w, h, color)))));
        }
    }

    static int[] join(int[] a, int[] b) {
        int[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static short[] shorts(int[] values) {
        short[] s = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            s[i] = (short) values[i];
        }
        return s;
    }

    // rows of shorts: a header (rows, the variable-length flag, the value count), the row lengths, then the values
    static byte[] table(List<short[]> rows) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = 0;
        for (short[] row : rows) {
            total += row.length;
        }
        // Only 15 bits hold the total, so a table must stay under 0x8000 values; 2 rows of 3 and 5
        // values give 0x00028008, written big-endian as 00 02 80 08.
        int header = rows.size() << 16 | (total > 0 ? 0x8000 | total : 0);
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(header >> shift);
        }
        for (short[] row : rows) {
            value(out, row.length);
        }
        for (short[] row : rows) {
            for (short v : row) {
                value(out, v);
            }
        }
        return out.toByteArray();
    }

    // a byte, or the escape 0x80 with code 0x1001 (one literal short)
    static void value(ByteArrayOutputStream out, int v) {
        // -128 also goes through the escape, since its byte would be 0x80 itself; 240 is written
        // as 80 10 01 00 F0.
        if (v >= -127 && v <= 127) {
            out.write(v);
        } else {
            out.write(0x80);
            out.write(0x10);
            out.write(0x01);
            out.write(v >> 8);
            out.write(v);
        }
    }

    // entry count + 1 and the offsets, 3 bytes little-endian each, then each entry behind a tag byte
    static byte[] pack(List<byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 0;
        // The offsets count from the end of this header, the first is 0 and the last is the total
        // size, each entry counting one byte more for its zero tag; entries of 10 and 20 bytes
        // give offsets 0, 11 and 32.
        le3(out, entries.size() + 1);
        le3(out, 0);
        for (byte[] entry : entries) {
            offset += 1 + entry.length;
            le3(out, offset);
        }
        for (byte[] entry : entries) {
            out.write(0);
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    /**
     * Only the low three bytes are written, so offsets and counts must stay under 2^24.
     */
    static void le3(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
    }

    // a PNG without its signature and IEND: chunk count, then each chunk's length, type code, data and CRC
    static byte[] packPng(byte[] png) throws Exception {
        // Starts past the 8-byte signature; the loop ends at IEND, whose bytes are neither copied
        // nor counted.
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(png, 8, png.length - 8));
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        List<String> types = Arrays.asList("", "IHDR", "PLTE", "tRNS", "IDAT");
        int count = 0;
        while (true) {
            int length = in.readInt();
            byte[] type = new byte[4];
            in.readFully(type);
            String name = new String(type, "ISO-8859-1");
            if (name.equals("IEND")) {
                break;
            }
            byte[] rest = new byte[length + 4];
            in.readFully(rest);
            // Only the low 16 bits of each length are kept, so every chunk must stay under 65536
            // bytes.
            chunks.write(length >> 8);
            chunks.write(length);
            // indexOf gives 1 to 4 for the four named types, the empty string holding slot 0, and
            // -1 for any other, which becomes code 0 followed by the raw type bytes.
            int code = Math.max(0, types.indexOf(name));
            chunks.write(code);
            if (code == 0) {
                chunks.write(type, 0, 4);
            }
            chunks.write(rest, 0, rest.length);
            count++;
        }
        byte[] body = chunks.toByteArray();
        byte[] packed = new byte[body.length + 1];
        // The chunk count fills one byte, so a PNG may have at most 255 chunks before IEND.
        packed[0] = (byte) count;
        System.arraycopy(body, 0, packed, 1, body.length);
        return packed;
    }

    /**
     * TYPE_INT_RGB has no alpha, so the colour's top byte is ignored and the image is fully
     * opaque.
     */
    static byte[] png(int w, int h, int color) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void midi(String name, int... notes) throws Exception {
        // Four ticks per quarter note: note i starts at tick 4i and stops 3 ticks later; with no
        // tempo event, standard MIDI timing of 120 beats a minute makes the 24-note jingle about
        // 12 seconds long.
        Sequence sequence = new Sequence(Sequence.PPQ, 4);
        Track track = sequence.createTrack();
        for (int i = 0; i < notes.length; i++) {
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 80), i * 4L));
            track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), i * 4L + 3));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // File type 0 writes the single track as a standard MIDI file.
        MidiSystem.write(sequence, 0, out);
        write(name, out.toByteArray());
    }

    static void write(String name, byte[] data) throws Exception {
        // Names start with a slash that is dropped, so each resolves below root; the parent
        // folders are created before the file is opened.
        File file = new File(root, name.substring(1));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
