/*
 * Runs the real sketch in its own window for each test, posts mouse and key events to it, then
 * polls its fields and pixels until a condition holds or a deadline fails the test. Each event
 * helper waits three frames so the draw loop has handled the event before any assertion reads
 * state.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// Starts the real sketch for each test and drives it with Processing's own events.
public class chromapost_sound_2Test {

  chromapost_sound_2 sketch;

  @Before
  public void start() {
    sketch = new chromapost_sound_2();
    PApplet.runSketch(new String[] {"chromapost_sound_2"}, sketch);
    // Waiting three frames lets setup and the first draws finish, so the table, colour arrays and
    // grid pixels exist before a test reads them.
    waitFrames(3);
  }

  @After
  public void close() {
    // The score stays null until a pick creates one, so it is checked before being stopped.
    if (sketch.score != null) sketch.score.stop();
    sketch.dispose();
  }

  void waitFor(BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!done.getAsBoolean()) {
      // The condition is tested before the clock, so a condition that is already true passes even
      // after the deadline.
      assertTrue("timed out", System.currentTimeMillis() < end);
      try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  void waitFrames(int n) {
    int f = sketch.frameCount;
    // The starting frame is captured once, so the lambda measures n frames from this call.
    waitFor(() -> sketch.frameCount >= f + n, 10000);
  }

  void click(int x, int y) {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
    waitFrames(3);
  }

  void press(char key) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, key, key));
    waitFrames(3);
  }

  void playFromPick() {
    click(175, 73);
    click(550, 395);
    // The count above 3 and a non-black contpp are the signs that playback has started.
    waitFor(() -> sketch.count > 3 && sketch.contpp != sketch.black, 5000);
  }

  @Test
  public void startReadsTableAndDrawsGrid() {
    int first = PApplet.unhex("ff" + sketch.table.getString(0, "color"));
    assertEquals(first, sketch.c[0]);
    assertEquals(sketch.months[0].toUpperCase(), sketch.monthsu[0]);
    assertEquals(first, sketch.get(55, 55));
    assertEquals(sketch.white, sketch.get(65, 500));
  }

  @Test
  public void pickTakesFortyDaysFromClickedCell() {
    click(175, 73);
    assertEquals(212, sketch.cell);
    assertEquals(sketch.days[212] + " " + sketch.monthsu[212] + " " + sketch.years[212], sketch.firstdate);
    assertEquals(sketch.days[251] + " " + sketch.monthsu[251] + " " + sketch.years[251], sketch.lastdate);
    assertEquals(sketch.c[212], sketch.sc[0]);
    assertEquals(sketch.c[212], sketch.get(65, 500));
    // Each channel maps 0–255 onto 21–108, so a red of 255 gives 21 + 87 = 108 and a red of 0
    // gives 21.
    assertEquals(Math.round(21 + sketch.red(sketch.c[212]) * 87 / 255), sketch.pitches[0], 0);
    assertEquals(Math.round(21 + sketch.green(sketch.c[212]) * 87 / 255), sketch.pitches[1], 0);
    assertEquals(Math.round(21 + sketch.blue(sketch.c[212]) * 87 / 255), sketch.pitches[2], 0);
    assertEquals(0, sketch.pitches[120], 0);
  }

  @Test
  public void playMovesPlayheadAndBlocksGridUntilItEnds() {
    playFromPick();
    float playheadx = sketch.playheadx;
    waitFor(() -> sketch.playheadx > playheadx, 2000);
    click(60, 60);
    assertEquals(212, sketch.cell);
    // Playback ends on its own within fifteen seconds, after which count is back to 0 and contpx
    // is parked at -100.
    waitFor(() -> sketch.count == 0, 15000);
    assertEquals(-100, sketch.contpx, 0);
  }

  @Test
  public void stopEndsPlayAndFreesGrid() {
    playFromPick();
    press('s');
    int count = sketch.count;
    waitFrames(20);
    // An unchanged count across twenty frames shows that the stop held.
    assertEquals(count, sketch.count);
    click(60, 60);
    assertEquals(101, sketch.cell);
  }

  @Test
  public void screenGrabSavesPng() {
    File grab = new File(sketch.sketchPath("screengrab.png"));
    grab.delete();
    press('p');
    waitFor(grab::exists, 5000);
    grab.delete();
  }

  @Test
  public void clicksOutsideGridOrBeforePickPickNothing() {
    click(550, 395);
    click(500, 340);
    click(1050, 100);
    assertNull(sketch.score);
    int frames = sketch.frameCount;
    waitFrames(5);
    // A rising frame count shows the sketch is still drawing after the ignored clicks.
    assertTrue(sketch.frameCount > frames);
  }
}
