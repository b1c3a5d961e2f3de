/*
 * Robolectric checks that run no game thread. RecordStore numbers records from 1 and ignores
 * writes past the count. ServerClient.submitScore is run against a local JDK HttpServer giving
 * three kinds of answer. The file also tests Coords arithmetic in 16.16, BitmapFont.format's
 * placeholder rules, and BitmapFont wrapping by pixel width.
 */
package com.jalrorel.game.zumzumia;

import static org.junit.Assert.*;

import android.app.Activity;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the store, the score request, the 16.16 points and the texts, without the game thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RuleTest {
    @Test
    public void recordStoreAddsSetsAndReadsBack() throws Exception {
        new AppCtrl(Robolectric.buildActivity(Activity.class).setup().get());
        RecordStore s = RecordStore.open("t", true);
        // addRecord stores length bytes from offset, so {9,1,2} from 1 for 2 gives {1,2}. Ids
        // start at 1 and rise by one.
        assertEquals(1, s.addRecord(new byte[]{9, 1, 2}, 1, 2));
        assertEquals(2, s.addRecord(new byte[]{3}, 0, 1));
        s.setRecord(1, new byte[]{7}, 0, 1);
        s.setRecord(3, new byte[]{8}, 0, 1); // beyond the count: ignored
        // A second open of the name with create false sees the first handle's writes: the count
        // stays 2 after the ignored set of id 3.
        RecordStore r = RecordStore.open("t", false);
        assertEquals(2, r.getCount());
        assertArrayEquals(new byte[]{7}, r.getRecord(1));
        assertArrayEquals(new byte[]{3}, r.getRecord(2));
        assertThrows(Exception.class, () -> r.getRecord(3));
    }

    @Test
    public void serverAnswerGivesFourFiguresOrNull() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back for the URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // /short answers three fields; other paths answer four fields and then an extra line.
            // /bad keeps that body but sends status 500.
            byte[] b = (p.equals("/short") ? "1|2|3\n" : "4|3|2|1\nx").getBytes();
            x.sendResponseHeaders(p.equals("/bad") ? 500 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        String u = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A full answer gives its four numbers. The user "B7" gives null even over the same
            // answer, and so do three fields and status 500.
            assertArrayEquals(new int[]{4, 3, 2, 1}, ServerClient.submitScore("7", u + "/ok?q=", "quest", "BOB", 900));
            assertNull(ServerClient.submitScore("B7", u + "/ok?q=", "quest", "BOB", 900));
            assertNull(ServerClient.submitScore("7", u + "/short?q=", "quest", "BOB", 900));
            assertNull(ServerClient.submitScore("7", u + "/bad?q=", "quest", "BOB", 900));
        } finally {
            // stop(0) in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void coordsMeasureAndStep() {
        // From (1,0) to (4,-4) is a 3-4-5 triangle, so the distance is 5 in 16.16.
        assertEquals(5 << 16, Coords.distance(new Coords(1 << 16, 0), new Coords(4 << 16, -4 << 16)));
        // divide(2) takes 7 and -7 to 3 and -3, rounding toward zero, and keeps hidden.
        Coords half = new Coords(7, -7, true).divide(2);
        assertEquals(Arrays.asList(3, -3, true), Arrays.asList(half.x, half.y, half.hidden));
        Coords a = new Coords(1, 2);
        // plus returns a new, unhidden point and leaves a as it was. add changes a in place and
        // returns it: (1,2) + (11,22) = (12,24).
        Coords sum = a.plus(new Coords(10, 20, true));
        assertEquals(Arrays.asList(11, 22, false, 1), Arrays.asList(sum.x, sum.y, sum.hidden, a.x));
        assertSame(a, a.add(sum));
        assertEquals(Arrays.asList(12, 24), Arrays.asList(a.x, a.y));
    }

    @Test
    public void formatFillsArgumentsAndKeepsBraces() {
        Object[] args = {"A", 5};
        assertEquals("A of 5", BitmapFont.format("{0} of {1}", args));
        assertEquals("{A}", BitmapFont.format("{{0}}", args)); // a { before another { is literal
        // "{x}" has no digit and is kept. "{7}" has no argument and vanishes, while the lone "{ "
        // before it stays.
        assertEquals("{x} { ", BitmapFont.format("{x} { {7}", args)); // no number: kept; no argument: dropped
    }

    @Test
    public void wrapAndLineBreaksFitTheWidth() {
        BitmapFont.useSystemFont = true; // the game's setting (defaultFont)
        BitmapFont f = BitmapFont.load("font_", 0, 3);
        // The width of "aa bb" is the limit: that text fits on one line and "cc" does not join it.
        // "$" forces a break before "dd", and a word wider than the limit stands alone, unbroken.
        int w = f.getStringWidth("aa bb");
        assertEquals(Arrays.asList("aa bb", "cc", "dd", "longerword"), f.wrap("aa bb cc$dd longerword", w));
        // Empty text still gives one line, empty.
        assertEquals(Arrays.asList(""), f.wrap("", w));
        // insertLineBreaks breaks inside a word: five a's at a two-a width give aa$aa$a. At width
        // 0 a "$" comes even before the first character.
        assertEquals("aa$aa$a", f.insertLineBreaks("aaaaa", f.getStringWidth("aa")));
        assertEquals("$a", f.insertLineBreaks("a", 0));
    }
}
