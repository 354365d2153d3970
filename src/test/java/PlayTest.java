/**
 * Plays the first level and watches the game's static fields and arrays by reflection. Slots 20 to
 * 37 of slotKind hold objects, with -1 for an empty slot, and buildingFrame is indexed by slot
 * minus 20. The push test calls pushApart directly on the event thread, with positions in 12-bit
 * fixed point where 1 << 12 is one unit.
 */
public class PlayTest extends GameCase {
    private int enemies() {
        byte[] kind = (byte[]) Phone.get("slotKind");
        int count = 0;
        for (int slot = 20; slot < 38; slot++) {
            // The slot in baseSlot is left out of the count; baseSlot is read again for each slot.
            if (kind[slot] != -1 && slot != Phone.getInt("baseSlot")) {
                count++;
            }
        }
        return count;
    }

    public void testNewGameLoadsTheFirstLevel() {
        startToMenu(false);
        playFirstLevel();
        assertEquals(0, Phone.getInt("selectedLevel"));
        assertEquals(17, Phone.getInt("gridWidth"));
        assertTrue("the unit beams in", Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return Phone.getInt("baseSlot") != -1 && Phone.getBoolean("active"); }
        }, 5000));
        assertTrue("enemies come", Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return enemies() > 0; }
        }, 8000));
    }

    public void testFireKillsForScoreAndAHitCostsALife() throws Exception {
        startToMenu(false);
        playFirstLevel();
        assertEquals(3, Phone.getInt("livesLeft"));
        assertTrue("a kill scores", playUntil(new Phone.Condition() {
            public boolean ok() { return Phone.getInt("levelScore") > 0; }
        }, 20000));
        assertTrue("a hit costs a life", Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return Phone.getInt("livesLeft") == 2; }
        }, 40000));
    }

    public void testTheAimTurnsTheShortWayAndObjectsPushApartEvenly() {
        startToMenu(false);
        playFirstLevel();
        assertTrue(Phone.waitUntil(new Phone.Condition() {
            public boolean ok() { return Phone.getInt("baseSlot") != -1 && Phone.getBoolean("active"); }
        }, 5000));
        Phone.press(Phone.LEFT); // more than a full turn, so the aim passes 0
        int lag = 0, frame = 0;
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Phone.sleep(10)) {
            int behind = Phone.getInt("hitCount") - Phone.getInt("baseAngle");
            // Java's % keeps the sign, so adding 540 makes the sum positive before the second %,
            // and subtracting 180 maps the difference into -180..179. A difference of 350 degrees
            // becomes -10, so an aim that crosses 0 counts as 10 degrees off.
            lag = Math.max(lag, Math.abs((behind % 360 + 540) % 360 - 180));
            int base = Phone.getInt("baseSlot");
            // Taking the largest frame seen over the 4 s lets the assertion below catch any frame
            // index of 2 or more.
            frame = Math.max(frame, base == -1 ? 0 : ((byte[]) Phone.get("buildingFrame"))[base - 20]);
        }
        Phone.release(Phone.LEFT);
        assertTrue("the follower lags " + lag + " degrees", lag < 90);
        assertTrue("the unit walks in two frames, not " + (frame + 1), frame < 2);

        final int[] push = new int[4];
        Phone.onEventThread(new Runnable() {
            public void run() { // two objects 8 wide overlapping by 1 on each axis, the mover on either side
                for (int side = -1, i = 0; side <= 1; side += 2, i += 2) {
                    // Both steps are zeroed before each call, so the values read back start from
                    // zero for each side.
                    Phone.set("moveStepX", new Integer(0));
                    Phone.set("moveStepY", new Integer(0));
                    // Multiplication binds tighter than the shift, so side * 3 << 12 is -12288 or
                    // 12288 (±3 units), and 4 << 12 is 16384.
                    Phone.call("pushApart", new Object[] {new Integer(side * 3 << 12), new Integer(side * 3 << 12),
                            new Integer(4 << 12), new Integer(4 << 12)});
                    push[i] = Phone.getInt("moveStepX");
                    push[i + 1] = Phone.getInt("moveStepY");
                }
            }
        });
        // The mover on the right must be pushed by more than zero and at most one unit, and the
        // left-side results in push[0] and push[1] must mirror push[2] and push[3].
        assertTrue("pushed out of the overlap " + push[2], push[2] > 0 && push[2] <= 1 << 12);
        assertEquals("left as right", -push[2], push[0]);
        assertEquals("above as below", -push[3], push[1]);
    }

    public void testBonusPagesReadInTheirPanel() throws Exception {
        startToMenu(false);
        playFirstLevel();
        Runnable bonus = new Runnable() {
            public void run() { Phone.call("startBonusPhase", new Object[0]); } // as the wall falls
        };
        Phone.onEventThread(bonus);
        for (int page = 158; page <= 160; page++) {
            // Page 159 shows in state 16, and pages 158 and 160 show in state 14.
            waitState(page == 159 ? 16 : 14, 5000);
            assertEquals(text(page), boxText());
            assertFalse("the whole page shows", Phone.getBoolean("AudioPlayer.enabled"));
            Object box = Phone.get("AudioPlayer.current");
            long bounds = box.getClass().getField("bounds").getLong(box);
            int x = (int) (bounds >> 48) + box.getClass().getField("offsetX").getInt(box);
            int y = (int) (bounds >> 32 & 0xFFFF) + box.getClass().getField("offsetY").getInt(box);
            // From the top, the four 16-bit fields of bounds are x, y, width and height; x and y
            // then get the box's offsets added.
            int w = (int) (bounds >> 16 & 0xFFFF), h = (int) (bounds & 0xFFFF);
            // the panel of drawScreen(true, false): 571242184742L, 0,133 176x38
            assertTrue("box " + x + "," + y + " " + w + "x" + h + " in the panel",
                    x >= 0 && y >= 133 && x + w <= 176 && y + h <= 171);
            Phone.tap(Phone.SOFT_RIGHT);
        }
        waitState(11, 2000);
        Phone.onEventThread(bonus);
        waitState(14, 5000);
        // The left soft key leaves the bonus pages early and returns to state 11, as after the
        // last page.
        Phone.tap(Phone.SOFT_LEFT);
        waitState(11, 2000);
    }
}
