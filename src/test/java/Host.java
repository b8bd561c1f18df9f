import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * The game started by MicroEmulator's headless host, which loads its classes and resources as a phone does.
 * Those classes are the host's, not the test's, so their members are reached by name.
 */
final class Host {
    /**
     * These are the negative codes the game reads for arrows, fire and soft keys; digit keys are
     * sent as their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static javax.microedition.midlet.MIDlet midlet;
    static Object canvas;

    /**
     * The same game carries on, with whatever state earlier tests left, until a test quits it or
     * restart() runs; only then is it launched again.
     */
    static synchronized Object start() {
        if (canvas == null || !running()) {
            Headless.main(new String[] { "--resizableDevice", "240", "320", "MainMIDlet" });
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = get(midlet, "canvas");
        }
        return canvas;
    }

    /** Whether the game is still the host's MIDlet: quitting hands the host back to its launcher. */
    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Stops the game's loop and starts the game anew at its first screen. */
    static void restart() {
        set(canvas.getClass(), "stopped", true);
        // A null canvas makes start() launch again even while the old MIDlet is still current.
        canvas = null;
        start();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void key(int... codes) {
        for (int code : codes) {
            display().keyPressed(code);
            display().keyReleased(code);
            flush();
            sleep(30);
        }
    }

    /** Waits until the host's event thread has handed the game every key sent so far. */
    static void flush() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the count-down marks those
        // events as handled.
        display().getDisplay().callSerially(done::countDown);
        try {
            // After 5 s the wait just ends and the test goes on.
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void hold(int code, long ms) {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
        sleep(100);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the condition holds, pressing nothing; fails after the time given. */
    static void await(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    interface Check {
        boolean holds();
    }

    static Field field(Class<?> type, String name) {
        // The most derived class is searched first, so a field redeclared in a subclass hides the
        // superclass's field.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(type + " has no field " + name);
    }

    static Object get(Object target, String name) {
        try {
            // A Class target means a static field of that class, so a Class object's own fields
            // cannot be reached this way.
            return target instanceof Class ? field((Class<?>) target, name).get(null) : field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static int num(Object target, String name) {
        Object v = get(target, name);
        // This reads only byte and int fields: any other type throws ClassCastException, and a
        // null value throws NullPointerException.
        return v instanceof Byte ? (Byte) v : (Integer) v;
    }

    static boolean flag(Object target, String name) {
        return (Boolean) get(target, name);
    }

    static int num(String name) {
        return num(canvas, name);
    }

    /**
     * Boxed values are unwrapped and widened to the field's type, so an Integer fits a long field
     * but a byte field needs a Byte.
     */
    static void set(Object target, String name, Object value) {
        try {
            if (target instanceof Class) {
                field((Class<?>) target, name).set(null, value);
            } else {
                field(target.getClass(), name).set(target, value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method matching by name and argument count wins, so overloads with the
                // same count are not told apart. A byte parameter needs a Byte, as setState gets.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(target.getClass() + " has no method " + name);
    }

    static Class<?> gameClass(String name) {
        try {
            // Classes are loaded through the canvas's loader, because the test's own loader would
            // not give the game's classes.
            return Class.forName(name, true, canvas.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    static Object player() {
        return get(canvas, "player");
    }

    static Vector<?> sprites() {
        return (Vector<?>) get(canvas, "activeSprites");
    }

    /** Brings the game to its main menu: past the sound question with the music off, or from play through the win screen. */
    static void menu() {
        start();
        set(canvas, "frameDelay", 30L);
        if (num("state") == 8) {
            key(SOFT_RIGHT);
        } else if (num("state") != 1) {
            call(canvas, "setState", (byte) 7);
            key(SOFT_RIGHT);
        }
        // After that, the sub-screen and cursor are reset, so each test starts on the item list at
        // the first item.
        await("the menu", 10000, () -> num("state") == 1);
        set(get(canvas, "menuCanvas"), "screenState", -1);
        set(get(canvas, "menuCanvas"), "menuIndex", 0);
    }

    /** Starts a world's story as its last scene does. */
    static void story(int world, int levelIndex) {
        menu();
        set(canvas, "worldId", world);
        set(canvas, "stageId", 0);
        set(canvas, "levelIndex", levelIndex);
        set(canvas, "loadMode", 0);
        call(canvas, "setState", (byte) 2);
        await("the story", 10000, () -> num("state") == 9);
    }

    /** Starts a stage as the wipe after the last one does, its opening scene left out. */
    static void stage(int world, int stage) {
        menu();
        set(canvas, "worldId", world);
        set(canvas, "stageId", stage);
        set(canvas, "loadMode", 1);
        set(canvas, "sceneActive", false);
        call(canvas, "setState", (byte) 2);
        await("the stage", 10000, () -> num("state") == 3);
        // world 5's last stage opens with its boss scene whatever was set
        await("the opening scene", 20000, () -> !flag(canvas, "sceneActive"));
    }

    /**
     * Plays on as a player would until the check holds: skips story pages, presses fire through scenes,
     * walks on to the right and strikes every enemy in view with blows made to kill at once, HP kept full.
     */
    static void playUntil(String what, long ms, Check check) {
        long end = System.currentTimeMillis() + ms;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out playing until " + what + ": world " + num("worldId") + " stage " + num("stageId")
                        + " state " + num("state") + " scene " + flag(canvas, "sceneActive") + "/" + num("sceneStep")
                        + " kills " + num("stageEvent") + " phase " + num("phase"));
            }
            set(canvas, "frameDelay", 30L);
            int state = num("state");
            if (state == 9) {
                key(SOFT_RIGHT);
            } else if (state == 3 && flag(canvas, "sceneActive")) {
                key(FIRE);
            } else if (state == 3) {
                strike();
            }
            sleep(40);
        }
    }

    static void strike() {
        Object player = player();
        set(player, "hp", num(player, "maxHp"));
        Object target = null;
        for (Object sprite : sprites().toArray()) {
            int layer = num(sprite, "layer");
            // The leftmost live enemy is struck first; a sprite at 0 HP is skipped, so one that is
            // dying is not struck again.
            if ((layer == 1 || layer == 2) && num(sprite, "hp") > 0 && (target == null || num(sprite, "posX") < num(target, "posX"))) {
                target = sprite;
            }
        }
        // With no enemy left, the player is put 30 short of the right bound, the spot where the
        // waves test ends a stage.
        if (target == null) {
            set(player, "posX", num(canvas, "rightBound") - 30);
            return;
        }
        set(target, "hp", 1);
        set(player, "posX", num(target, "posX") - 30);
        set(player, "posY", num(target, "posY"));
        // The player is placed 30 to the enemy's left and turned right, facing it.
        call(player, "setFacing", 1);
        key(FIRE);
    }

    /** Leaves the player alone on the stage: the sprites in view and those still to come are taken away. */
    static void clear() {
        // retainAll keeps only the player, and pending sprites are dropped too, so none of them
        // appear later.
        sprites().retainAll(java.util.Collections.singleton(player()));
        ((Vector<?>) get(canvas, "pendingSprites")).clear();
    }

    /** Adds a sprite as spawnLevelEnemies does, from a row of Sprite.setup's 11 values. */
    @SuppressWarnings("unchecked")
    static Object spawn(int... row) {
        try {
            Object sprite = gameClass("Sprite").getConstructor(int[].class).newInstance((Object) row);
            set(sprite, "game", canvas);
            // Setup runs with the game already set, and the sprite joins activeSprites only
            // afterwards.
            call(sprite, "setup");
            ((Vector<Object>) sprites()).addElement(sprite);
            return sprite;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
