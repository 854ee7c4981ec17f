/*
 * Runs the game's behaviour checks inside a headless MicroEmulator. One emulator start, shared by
 * every test, boots the MIDlet and passes it to Jobs.takeOver. Each test then calls the Jobs
 * method of its own name through the MIDlet's class loader. Reflection is used because Jobs has to
 * be loaded by that loader to share the game's classes and package access.
 */
package act_02;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator once (its MIDlet class loader is the one that can open the
 * game's resources), then runs each job in Jobs, which that loader loads beside the game.
 */
public class GameTest {
    static ClassLoader midletLoader;

    @BeforeClass
    public static void startEmulator() throws Throwable {
        if (midletLoader == null) {
            // The emulator runs on its own daemon thread, so it cannot keep the JVM alive after
            // the tests end.
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320",
                            "--appclasspath", "target/classes", "--appclasspath", "target/test-classes",
                            "act_02.GameMidlet"});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
            // Waits up to 60 s for the MIDlet; if none appears, the next line throws a
            // NullPointerException.
            long end = System.currentTimeMillis() + 60000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            midletLoader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            Method takeOver = midletLoader.loadClass("act_02.Jobs").getDeclaredMethod("takeOver", Object.class);
            takeOver.setAccessible(true);
            // The method is static, so the target is null, and takeOver receives the running
            // MIDlet.
            takeOver.invoke(null, MIDletBridge.getCurrentMIDlet());
        }
    }

    static void job(String name) throws Throwable {
        try {
            Method job = midletLoader.loadClass("act_02.Jobs").getDeclaredMethod(name);
            job.setAccessible(true);
            job.invoke(null);
        } catch (InvocationTargetException ex) {
            // Unwraps the reflection wrapper, so a failed assertion inside a job surfaces as the
            // test's own failure.
            throw ex.getCause();
        }
    }

    @Test
    public void startAndStageLoad() throws Throwable {
        job("startAndStageLoad");
    }

    @Test
    public void levelScript() throws Throwable {
        job("levelScript");
    }

    @Test
    public void walkJumpAndDoubleJump() throws Throwable {
        job("walkJumpAndDoubleJump");
    }

    @Test
    public void attackHitsLeverChestAndEnemy() throws Throwable {
        job("attackHitsLeverChestAndEnemy");
    }

    @Test
    public void magicShotSpendsEnergyAndHurts() throws Throwable {
        job("magicShotSpendsEnergyAndHurts");
    }

    @Test
    public void weaponSwitchNeedsTheWeapon() throws Throwable {
        job("weaponSwitchNeedsTheWeapon");
    }

    @Test
    public void coinsAndExtraLife() throws Throwable {
        job("coinsAndExtraLife");
    }

    @Test
    public void potions() throws Throwable {
        job("potions");
    }

    @Test
    public void pushABox() throws Throwable {
        job("pushABox");
    }

    @Test
    public void leverAndPlateFireTheirLinksOnce() throws Throwable {
        job("leverAndPlateFireTheirLinksOnce");
    }

    @Test
    public void monsterBehaviour() throws Throwable {
        job("monsterBehaviour");
    }

    @Test
    public void bossFight() throws Throwable {
        job("bossFight");
    }

    @Test
    public void lastBossEndsTheGame() throws Throwable {
        job("lastBossEndsTheGame");
    }

    @Test
    public void blockAndLedge() throws Throwable {
        job("blockAndLedge");
    }

    @Test
    public void musicResumes() throws Throwable {
        job("musicResumes");
    }

    @Test
    public void damageDeathRespawnAndGameOver() throws Throwable {
        job("damageDeathRespawnAndGameOver");
    }

    @Test
    public void exitDoorLeadsToTheNextStage() throws Throwable {
        job("exitDoorLeadsToTheNextStage");
    }

    @Test
    public void continueFromSavedRecord() throws Throwable {
        job("continueFromSavedRecord");
    }

    @Test
    public void directionRule() throws Throwable {
        job("directionRule");
    }

    @Test
    public void tileCodeRules() throws Throwable {
        job("tileCodeRules");
    }

    @Test
    public void tableFormats() throws Throwable {
        job("tableFormats");
    }

    @Test
    public void saveRecords() throws Throwable {
        job("saveRecords");
    }
}
